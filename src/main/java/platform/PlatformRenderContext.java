package platform;

import graphics.RenderContext;

/**
 * The platform's render context, with the modes frames are created in.
 */
public class PlatformRenderContext implements RenderContext {
	
	/**
	 * These are the values a Bitmap keeps in its mode field.
	 */
	public static final int RENDER_DEFAULT = 0;
	public static final int RENDER_HIGHLIGHT = 1;
	
}
