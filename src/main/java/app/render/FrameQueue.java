/*
 * Holds one frame and at most one pending request for a new one. request records a size and
 * rotation. acquireFrame turns a pending request into a fresh bitmap through produceFrame,
 * releasing the old frame first, and marks signal busy while the caller holds the frame.
 * markFrameIdle clears that mark, and releaseFrame waits for it before it releases the frame.
 */
package app.render;

import geometry.Size;
import graphics.Frame;
import graphics.RenderContext;
import platform.Bitmap;
import platform.PlatformRenderContext;

import java.util.logging.Logger;

public final class FrameQueue {
	
	public static final Logger logger = Logger.getLogger(FrameQueue.class.getName());
	
	public static final class FrameRequest {
		
		public final boolean highlighted;
		public final int rotation;
		public final RenderContext renderContext;
		public final Size size;
		
		public FrameRequest(RenderContext renderContext, Size size, int orientation) {
			
			this.renderContext = renderContext;
			this.size = size;
			this.rotation = orientation;
			// This is always false here, so createFrame takes the RENDER_DEFAULT branch.
			this.highlighted = false;
			
		}
		
		public final Bitmap createFrame() {
			
			// A width or height of zero or less yields no bitmap, so acquireFrame returns null and
			// leaves signal idle.
			if (size.width <= 0 || size.height <= 0) {
				return null;
			}
			
			Bitmap result;
			if (highlighted) {
				result = new Bitmap(size.width, size.height, PlatformRenderContext.RENDER_HIGHLIGHT);
			}
			else {
				result = new Bitmap(size.width, size.height, PlatformRenderContext.RENDER_DEFAULT);
			}
			result.setRotation(rotation);
			return result;
			
		}
		
	}
	
	
	public static final class FrameSignal {
		
		public boolean busy;
		
		public FrameSignal() {
			this.busy = false;
		}
		
		public final synchronized void markIdle() {
			busy = false;
			notifyAll();
		}
		
		public final synchronized void markBusy() {
			busy = true;
		}
		
		/**
		 * An interrupt ends the wait early, so the caller may go on while busy is still true; the
		 * thread keeps its interrupt status for the caller to see.
		 */
		public final synchronized void awaitIdle() {
			try {
				while (busy) {
					// wait releases this monitor, so markIdle can run on another thread while a
					// caller waits here.
					wait();
				}
			}
			catch (InterruptedException ie) {
				logger.warning("Frame buffer interrupted");
				Thread.currentThread().interrupt();
			}
		}
		
	}
	
	public Frame frame = null;
	public FrameRequest frameRequest = null;
	public final Object lock = new Object();
	public final FrameSignal signal;
	
	public FrameQueue() {
		
		super();
		signal = new FrameSignal();
		
	}
	
	public final void request(RenderContext renderContext, Size size, int orientation) {
		
		synchronized (lock) {
			frameRequest = new FrameRequest(renderContext, size, orientation);
		}
		
	}
	
	public final void produceFrame() {
		
		synchronized (lock) {
			if (frameRequest != null) {
				if (frame != null) {
					frame.release();
					frame = null;
				}
				frame = frameRequest.createFrame();
				// The request is consumed here, so later calls keep this frame until another
				// request arrives.
				frameRequest = null;
			}
		}
		
	}
	
	public final void releaseFrame() {
		
		synchronized (signal) {
			if (frame != null) {
				// This waits for markFrameIdle, so a frame handed out by acquireFrame is not
				// released while it is still marked in use.
				signal.awaitIdle();
				if (frame != null) {
					frame.release();
					frame = null;
				}
			}
		}
		
	}
	
	public final Frame acquireFrame() {
		
		synchronized (signal) {
			produceFrame();
			if (frame != null) {
				signal.markBusy();
			}
			return frame;
		}
		
	}
	
	public final void markFrameIdle() {
		
		synchronized (signal) {
			signal.markIdle();
		}
		
	}
	
}
