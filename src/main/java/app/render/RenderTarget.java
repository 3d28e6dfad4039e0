/*
 * Exposes a mapsforge Model, a BaseRenderer, and an integer width and height.
 */
package app.render;

import org.mapsforge.map.model.Model;

public interface RenderTarget {
	
	Model getModel();
	BaseRenderer getFrameBuffer();
	int getWidth();
	int getHeight();
	
}
