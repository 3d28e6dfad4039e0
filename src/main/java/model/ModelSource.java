package model;

import geometry.Viewport;

/**
 * The model the renderer draws; it keeps the viewport it was last given.
 */
public class ModelSource {
	
	/**
	 * Volatile so a viewport set on one thread is seen on another; it is null until first set.
	 */
	private volatile Viewport viewport;
	
	public void setViewport(Viewport viewport) {
		this.viewport = viewport;
	}
	
	public Viewport getViewport() {
		return viewport;
	}
	
}
