/*
 * Arranges visible children in a grid of equal cells with even gaps. onMeasure measures each
 * visible child loosely, stores the largest width and height in maxChildWidth and maxChildHeight,
 * then remeasures every visible child exactly at that size. onLayout reads those fields, so it
 * depends on measuring having run first. It tries increasing column counts and keeps the one whose
 * horizontal and vertical gaps are closest.
 */
package lt.meldevan.busai.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DashboardLayout extends ViewGroup {


	public int maxChildWidth = 0;
	public int maxChildHeight = 0;

	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;

		final int count = getChildCount();

		int numVisible = 0;
		for (int i = 0; i < count; i++) {
			final View view = getChildAt(i);
			if (view.getVisibility() == View.GONE) {
				continue;
			}
			numVisible++;
		}

		if (numVisible == 0) {
			return; // nothing to do
		}

		int columns = 0;
		int rows = 0;
		int horizontalSpacing = 0;
		int verticalSpacing = 0;

		// Always add the first row and column.
		columns = rows = 1;

		// Add columns while the grid keeps getting closer to square.
		int smallestDiff = Integer.MAX_VALUE;
		int bestColumns = 0;
		// For 6 children of 100x100 in 480x800: 1 column gives gaps 190 and 28 (diff 162), 2
		// columns give 93 and 125 (diff 32), 3 columns give 45 and 200 (diff 155), so the loop
		// stops and returns to 2 columns by 3 rows.
		while (true) {
			rows = (numVisible - 1) / columns + 1;
			horizontalSpacing = (width - maxChildWidth * columns) / (columns + 1);
			verticalSpacing = (height - maxChildHeight * rows) / (rows + 1);

			final int hDiff = Math.abs(verticalSpacing - horizontalSpacing);
			// Grids with empty cells weigh ten times more, so a full grid wins unless it is much
			// less square.
			final int diff = (columns * rows == numVisible) ? hDiff : 10 * hDiff;

			// Favor the most square ...
			if (diff < smallestDiff) {
				smallestDiff = diff;
				bestColumns = columns;
			} else {
				// The first count that stops improving ends the search, restoring the best count
				// and recomputing its spacing.
				columns = bestColumns;
				rows = (numVisible - 1) / columns + 1;
				horizontalSpacing = (width - maxChildWidth * columns) / (columns + 1);
				verticalSpacing = (height - maxChildHeight * rows) / (rows + 1);
				break;
			}
			// Once all children fit in one row, more columns cannot help.
			if (rows == 1) {
				break;
			} else {
				columns++;
			}
		}
		// Spacing goes negative when the cells overflow; it is clamped to zero so the cells shrink
		// to fit instead.
		horizontalSpacing = horizontalSpacing < 0 ? 0 : horizontalSpacing;
		verticalSpacing = verticalSpacing < 0 ? 0 : verticalSpacing;

		// Layout children for given number of rows & columns ...
		final int cellWidth = (width - (columns + 1) * horizontalSpacing) / columns;
		final int cellHeight = (height - (rows + 1) * verticalSpacing) / rows;

		int col = 0;
		int row = 0;
		for (int i = 0; i < count; i++) {
			final View view = getChildAt(i);
			if (view.getVisibility() == View.GONE) {
				continue;
			}

			// Cells are filled row by row; GONE children take no cell.
			int x = col * cellWidth + (col + 1) * horizontalSpacing;
			int y = row * cellHeight + (row + 1) * verticalSpacing;
			// With zero spacing, the last column or row takes r or b as its far edge instead of
			// its cell size.
			view.layout(
				x,
				y,
				(horizontalSpacing == 0 && col == columns - 1) ? r : x + cellWidth,
				(verticalSpacing == 0 && row == rows - 1) ? b : y + cellHeight);

			col++;
			if (col >= columns) {
				col = 0;
				row++;
			}
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		maxChildWidth = 0;
		maxChildHeight = 0;

		int childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.measure(childWidthSpec, childHeightSpec);
				maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
				maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
			}
		}

		// Re-measure children using our maximums to make sure they're all ok ...
		childWidthSpec = MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY);
		childHeightSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}

		// The layout's own size is the largest child's size, limited by the parent's spec through
		// resolveSize.
		setMeasuredDimension(
			resolveSize(maxChildWidth, widthMeasureSpec),
			resolveSize(maxChildHeight, heightMeasureSpec));
	}

	public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}
}
