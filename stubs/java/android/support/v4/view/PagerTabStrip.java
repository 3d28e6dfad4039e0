/*
 * Stand-in for support-v4's PagerTabStrip, which support-v4 r7 lacks and no registry serves: a
 * PagerTitleStrip that draws a bar in the indicator colour under the current title, and a
 * full-width line under the whole strip when asked.
 */
package android.support.v4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PagerTabStrip extends PagerTitleStrip {

	private final Paint paint = new Paint();
	private boolean drawFullUnderline;

	public PagerTabStrip(Context context) {
		this(context, null);
	}

	public PagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A ViewGroup skips onDraw unless told otherwise.
		setWillNotDraw(false);
		paint.setColor(0xff000000);
	}

	public void setTabIndicatorColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setDrawFullUnderline(boolean drawFull) {
		drawFullUnderline = drawFull;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		int bottom = getHeight();
		if (drawFullUnderline) {
			canvas.drawRect(0, bottom - Math.max(1f, density), getWidth(), bottom, paint);
		}
		// The strip's child TextViews are the previous, current and next titles, in that order.
		if (getChildCount() > 1) {
			View current = getChildAt(1);
			canvas.drawRect(current.getLeft(), bottom - 3 * density, current.getRight(), bottom, paint);
		}
	}

}
