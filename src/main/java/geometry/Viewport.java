package geometry;

/**
 * The visible area: its top-left corner and its width and height.
 */
public final class Viewport {
	
	public final int x;
	public final int y;
	public final int width;
	public final int height;
	
	/**
	 * Values are kept as given; nothing checks for negative sizes.
	 */
	public Viewport(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
}
