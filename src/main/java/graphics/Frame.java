package graphics;

/**
 * A frame to render into. release frees it; the rotation is the one it is shown at.
 */
public interface Frame {
	
	void setRotation(int rotation);
	int getRotation();
	void release();
	boolean isReleased();
	
}
