/*
 * Checks ForwardingCanvas against a real Canvas: drawing and size queries reach the Canvas set in
 * its canvas field, and bitmaps it scales come out filtered when drawn with no paint or with a
 * paint that turns filtering off.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric rasterize real pixels, which the getPixel and sameAs
 * checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForwardingCanvasTest {

	/**
	 * Two contrasting pixels, so a filtered 8x stretch blends them at the seam while an unfiltered
	 * one keeps a hard edge.
	 */
	final Bitmap source = Bitmap.createBitmap(new int[] { Color.BLACK, Color.WHITE }, 2, 1, Bitmap.Config.ARGB_8888);

	/** The source scaled to 16x1 through canvas by one of its bitmap draws. */
	Bitmap scaled(Canvas canvas, int draw, Paint paint) {
		Bitmap out = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(out);
		Matrix matrix = new Matrix();
		matrix.setScale(8, 1);
		if (draw == 0) canvas.drawBitmap(source, matrix, paint);
		if (draw == 1) canvas.drawBitmap(source, null, new Rect(0, 0, 16, 1), paint);
		if (draw == 2) canvas.drawBitmap(source, null, new RectF(0, 0, 16, 1), paint);
		return out;
	}

	@Test
	public void forwardsToTheWrappedCanvasAndFiltersBitmapsDrawnWithoutPaint() {
		Bitmap target = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		ForwardingCanvas canvas = new ForwardingCanvas();
		canvas.canvas = new Canvas(target);
		canvas.drawColor(Color.RED);
		assertEquals(Color.RED, target.getPixel(15, 1));
		assertEquals(16, canvas.getWidth());
		assertEquals(2, canvas.getHeight());

		// Reference drawn on a plain Canvas with FILTER_BITMAP_FLAG; the next line proves it
		// differs from the unfiltered draw, so the matches below mean something.
		Bitmap filtered = scaled(new Canvas(), 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		assertFalse(filtered.sameAs(scaled(new Canvas(), 0, null)));
		for (int draw = 0; draw < 3; draw++) {
			assertTrue("draw " + draw, filtered.sameAs(scaled(canvas, draw, null)));
		}
		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		assertTrue(filtered.sameAs(scaled(canvas, 0, paint)));
		// The paint passed in is left with filtering switched on after the draw.
		assertTrue(paint.isFilterBitmap());
	}
}
