/*
 * Declares two no-argument callbacks, for rendering starting and stopping.
 */
package app.render;

public interface RenderListener {
	
	void onRenderStart();
	void onRenderStop();
	
}
