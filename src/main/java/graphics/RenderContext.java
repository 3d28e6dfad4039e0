package graphics;

/**
 * What frames are rendered with.
 */
public interface RenderContext {
}
