package geometry;

/**
 * A width and a height; two sizes are equal when both match.
 */
public final class Size {
	
	public final int width;
	public final int height;
	
	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Size)) {
			return false;
		}
		Size other = (Size) o;
		return width == other.width && height == other.height;
	}
	
	@Override
	public int hashCode() {
		// Equal sizes give equal hashes; for example, 40x30 gives 31*40+30 = 1270.
		return 31 * width + height;
	}
	
}
