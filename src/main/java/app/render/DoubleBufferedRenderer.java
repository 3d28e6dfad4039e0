/*
 * Keeps two frame queues and hands out the front frame while the back one waits to be swapped in.
 * setViewport stores the viewport and marks frameReady busy. takeFrame then blocks until
 * swapBuffers exchanges the two queues' frames and pending requests, passes the viewport to the
 * model and marks frameReady idle. setSize queues new frame requests on both sides.
 */
package app.render;

import geometry.Size;
import geometry.Viewport;
import graphics.Frame;
import model.ModelSource;
import model.Settings;
import platform.PlatformRenderContext;

public final class DoubleBufferedRenderer extends BaseRenderer {
	
	public final FrameQueue frontQueue;
	public final FrameQueue backQueue;
	public final FrameQueue.FrameSignal frameReady;
	public Viewport viewport;
	
	public DoubleBufferedRenderer(ModelSource model, Settings settings, PlatformRenderContext renderContext) {
		
		super(model, settings, renderContext);
		
		frontQueue = new FrameQueue();
		backQueue = new FrameQueue();
		frameReady = new FrameQueue.FrameSignal();
		
		// Starting idle means takeFrame does not block before the first setViewport.
		frameReady.markIdle();
		
	}
	
	@Override
	public final void setViewport(Viewport viewport) {
		
		synchronized (frameReady) {
			this.viewport = viewport;
			frontQueue.markFrameIdle();
			frameReady.markBusy();
		}
		
	}
	
	@Override
	public final Frame takeFrame() {
		
		Frame result;
		synchronized (frameReady) {
			frameReady.awaitIdle();
			result = frontQueue.acquireFrame();
			if (result != null) {
				result.setRotation(settings.getRotation());
			}
			return result;
		}
		
	}
	
	@Override
	public final void setSize(Size size) {
		
		synchronized (lock) {
			// An unchanged size returns here, so no new frames are requested.
			if (this.size != null && this.size.equals(size)) {
				return;
			}
			this.size = size;
		}
		synchronized (frameReady) {
			backQueue.request(renderContext, size, settings.getRotation());
			frontQueue.request(renderContext, size, settings.getRotation());
		}
		
	}
	
	public final void swapBuffers() {
		
		synchronized (frameReady) {
			// Without a pending setViewport this does nothing, and the queues stay as they are.
			if (frameReady.busy) {
				final FrameQueue front = frontQueue;
				final FrameQueue back = backQueue;
				final Frame tmpFrame = back.frame;
				back.frame = front.frame;
				front.frame = tmpFrame;
				final FrameQueue.FrameRequest tmpRequest = back.frameRequest;
				back.frameRequest = front.frameRequest;
				front.frameRequest = tmpRequest;
				model.setViewport(viewport);
				frameReady.markIdle();
			}
		}
		
	}
	
}
