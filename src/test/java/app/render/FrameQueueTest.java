/*
 * Checks DoubleBufferedRenderer's handoff with its model: a size request yields a 40 by 30 frame
 * at the settings' rotation, a swap with no pending viewport leaves the model's viewport unset,
 * and after setViewport a takeFrame call blocks until the next swap publishes that viewport to the
 * model.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import geometry.Size;
import geometry.Viewport;
import graphics.Frame;
import model.ModelSource;
import model.Settings;
import platform.Bitmap;
import platform.PlatformRenderContext;

import org.junit.Test;

public class FrameQueueTest {

	/**
	 * Size comes from setSize and the rotation of 90 from the Settings passed to the renderer.
	 */
	static void assertFrame(Frame frame) {
		Bitmap bitmap = (Bitmap) frame;
		assertEquals(40, bitmap.width);
		assertEquals(30, bitmap.height);
		assertEquals(90, bitmap.getRotation());
	}

	@Test
	public void viewportChangeBlocksTakeFrameUntilSwapBuffers() throws InterruptedException {
		ModelSource model = new ModelSource();
		DoubleBufferedRenderer renderer = new DoubleBufferedRenderer(model, new Settings(1, 90), new PlatformRenderContext());
		renderer.setSize(new Size(40, 30));
		Frame first = renderer.takeFrame();
		assertFrame(first);
		renderer.swapBuffers();
		assertNull(model.getViewport());

		Viewport viewport = new Viewport(5, 6, 40, 30);
		renderer.setViewport(viewport);
		Frame[] taken = new Frame[1];
		// Daemon so a taker that never wakes cannot keep the test JVM running; the 300 ms wait
		// gives it time to reach the blocking point.
		Thread taker = new Thread(() -> taken[0] = renderer.takeFrame());
		taker.setDaemon(true);
		taker.start();
		taker.join(300);
		assertTrue(taker.isAlive());
		assertNull(model.getViewport());
		renderer.swapBuffers();
		// The swap releases the taker; five seconds bounds the wait.
		taker.join(5000);
		assertFalse(taker.isAlive());
		assertSame(viewport, model.getViewport());
		// The front queue now holds the back queue's frame, made from its own size request, and
		// the first frame moved to the back queue unreleased.
		assertFrame(taken[0]);
		assertNotSame(first, taken[0]);
		assertSame(first, renderer.backQueue.frame);
		assertFalse(first.isReleased());
	}
}
