/*
 * Holds what every renderer shares: the model source, settings, render context and current size,
 * with lock guarding size so getSize reads a consistent value. The three base operations throw
 * NullPointerException, and DoubleBufferedRenderer overrides all of them.
 */
package app.render;

import geometry.Size;
import geometry.Viewport;
import graphics.Frame;
import graphics.RenderContext;
import model.ModelSource;
import model.Settings;
import platform.LockObject;
import platform.PlatformRenderContext;

/**
 * Shared renderer state. lock guards the size: its updates in DoubleBufferedRenderer and getSize.
 */
public class BaseRenderer {
	
	public final ModelSource model;
	public final Settings settings;
	public final RenderContext renderContext;
	public final LockObject lock;
	public Size size;
	
	public BaseRenderer(ModelSource model, Settings settings, PlatformRenderContext renderContext) {
		
		this.model = model;
		this.settings = settings;
		this.renderContext = renderContext;
		
		// This is created here and never replaced, so every block that synchronizes on it shares
		// one monitor.
		lock = new LockObject();
		
	}
	
	public void setSize(Size size) {
		throw new NullPointerException();
	}
	
	public Frame takeFrame() {
		throw new NullPointerException();
	}
	
	public void setViewport(Viewport viewport) {
		throw new NullPointerException();
	}
	
	public final Size getSize() {
		synchronized (lock) {
			return size;
		}
	}
	
}
