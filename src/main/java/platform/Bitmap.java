/*
 * Keeps the size and creation mode fixed, while rotation and the released flag are volatile, so a
 * write on one thread is seen by later reads on another; release only sets the flag.
 */
package platform;

import graphics.Frame;

/**
 * A frame of the given size, created in a PlatformRenderContext mode.
 */
public final class Bitmap implements Frame {
	
	public final int width;
	public final int height;
	public final int mode;
	private volatile int rotation;
	private volatile boolean released;
	
	public Bitmap(int width, int height, int mode) {
		this.width = width;
		this.height = height;
		this.mode = mode;
	}
	
	@Override
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
	
	@Override
	public int getRotation() {
		return rotation;
	}
	
	@Override
	public void release() {
		released = true;
	}
	
	@Override
	public boolean isReleased() {
		return released;
	}
	
}
