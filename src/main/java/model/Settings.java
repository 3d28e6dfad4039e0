package model;

/**
 * Render settings: the scale text and strokes grow by, and the rotation frames are shown at.
 */
public final class Settings {
	
	/**
	 * Both values are fixed at construction and never change.
	 */
	private final float scale;
	private final int rotation;
	
	public Settings(float scale, int rotation) {
		this.scale = scale;
		this.rotation = rotation;
	}
	
	public float getScale() {
		return scale;
	}
	
	public int getRotation() {
		return rotation;
	}
	
}
