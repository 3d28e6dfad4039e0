/*
 * Wraps another Canvas and forwards each overridden drawing, clipping, transform, save/restore and
 * query call to whatever target the public canvas field holds at that moment. Code written against
 * Canvas can therefore draw on a target chosen and swapped at run time. Every method dereferences
 * the field, so it has to be assigned before the first call. Only the five drawBitmap overloads
 * change their arguments: a null paint becomes a shared filtering paint, and a caller's paint gets
 * bitmap filtering turned on. Canvas methods not overridden here act on this object's own Canvas
 * state, not on the target.
 */
package app.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/** @noinspection deprecation*/
public final class ForwardingCanvas extends Canvas{

	/**
	 * Target of every forwarded call, which can be replaced between calls to redirect drawing.
	 * Until it is set, any call fails with a NullPointerException. The matrix, clip and save stack
	 * all live in the target, so save counts taken before a swap refer to the old target's stack.
	 */
	public Canvas canvas;
	
	/**
	 * Bitmaps drawn without a caller paint are still filtered when scaled.
	 */
	public final Paint defaultPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	
	public final DrawFilter getDrawFilter(){	
		return canvas.getDrawFilter();
	}
	
	public final void setDrawFilter(DrawFilter filter){
		canvas.setDrawFilter(filter);
	}
	
	/**
	 * Attaches the bitmap to the target, not to this wrapper, so getWidth and getHeight below then
	 * report the size of the new bitmap.
	 */
	public final void setBitmap(Bitmap bitmap){
		canvas.setBitmap(bitmap);
	}
	
	public final boolean isOpaque(){
		return canvas.isOpaque();
	}
	
	public final int getWidth(){
		return canvas.getWidth();
	}
	
	public final int getHeight(){
		return canvas.getHeight();
	}
	
	public final void drawColor(int color){
		canvas.drawColor(color);
	}
	
	public final void drawColor(int color, PorterDuff.Mode mode){
		canvas.drawColor(color, mode);
	}
	
	public final void drawPaint(Paint paint){
		canvas.drawPaint(paint);
	}
	
	public final void drawPoint(float x, float y, Paint paint){
		canvas.drawPoint(x, y, paint);
	}
	
	public final void drawPoints(float[] pts, int offset, int count, Paint paint){
		canvas.drawPoints(pts, offset, count, paint);
	}
	
	public final void drawPoints(float[] pts, Paint paint){
		canvas.drawPoints(pts, paint);
	}
	
	public final void drawLine(float startX, float startY, float stopX, float stopY, Paint paint){
		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}
	
	public final void drawLines(float[] pts, int offset, int count, Paint paint){
		canvas.drawLines(pts, offset, count, paint);
	}
	
	public final void drawLines(float[] pts, Paint paint){
		canvas.drawLines(pts, paint);
	}
	
	public final void drawRect(RectF rect, Paint paint){
		canvas.drawRect(rect, paint);
	}
	
	public final void drawRect(float left, float top, float right, float bottom, Paint paint){
		canvas.drawRect(left, top, right, bottom, paint);
	}
	
	public final void drawRect(Rect rect, Paint paint){
		canvas.drawRect(rect, paint);
	}
	
	public final void drawOval(RectF rect, Paint paint){
		canvas.drawOval(rect, paint);
	}
	
	public final void drawCircle(float cx, float cy, float radius, Paint paint){
		canvas.drawCircle(cx, cy, radius, paint);
	}
	
	public final void drawArc(RectF rect, float startAngle, float sweepAngle, boolean useCenter, Paint paint){
		canvas.drawArc(rect, startAngle, sweepAngle, useCenter, paint);
	}
	
	public final void drawRoundRect(RectF rect, float rx, float ry, Paint paint){
		canvas.drawRoundRect(rect, rx, ry, paint);
	}
		
	public final void drawPath(Path path, Paint paint){
		canvas.drawPath(path, paint);
	}
	
	/**
	 * A null paint is replaced by the shared defaultPaint. A non-null paint is changed in place,
	 * so the caller's Paint keeps filtering switched on after this returns and carries it into its
	 * later uses.
	 */
	public final void drawBitmap(Bitmap bitmap, float left, float top, Paint paint){
		if (paint == null)
			paint = defaultPaint;
		else
			paint.setFilterBitmap(true);
		
		canvas.drawBitmap(bitmap, left, top, paint);
	}
	
	/**
	 * Paint handling matches the first drawBitmap. Here src picks a sub-rectangle of the bitmap
	 * and dst is where it is stretched, which is where forced filtering smooths scaling.
	 */
	public final void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint){
		if (paint == null)
			paint = defaultPaint;
		else
			paint.setFilterBitmap(true);
		
		canvas.drawBitmap(bitmap, src, dst, paint);
	}
	
	/**
	 * Same as the RectF overload, with an integer destination rectangle.
	 */
	public final void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint){
		if (paint == null)
			paint = defaultPaint;
		else
			paint.setFilterBitmap(true);
		
		canvas.drawBitmap(bitmap, src, dst, paint);
	}
	
	/**
	 * Pixels are read from colors starting at offset, with stride ints per row. The paint is
	 * handled the same way as in the other drawBitmap overloads.
	 */
	public final void drawBitmap(int []colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint){
		if (paint == null)
			paint = defaultPaint;
		else
			paint.setFilterBitmap(true);
		
		canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
	}
	
	/**
	 * Filtering matters here when the matrix scales, rotates or skews the bitmap.
	 */
	public final void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint){
		if (paint == null)
			paint = defaultPaint;
		else
			paint.setFilterBitmap(true);
		
		canvas.drawBitmap(bitmap, matrix, paint);
	}
	
	/**
	 * Unlike drawBitmap, the paint is passed through untouched, so a null or unfiltered paint gets
	 * no forced filtering for the mesh.
	 */
	public final void drawBitmapMesh(Bitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, Paint paint){
		canvas.drawBitmapMesh(bitmap, meshWidth, meshHeight, verts, vertOffset, colors, colorOffset, paint);
	}

	public final void drawVertices(VertexMode mode, int vertexCount, float[] verts, int vertOffset, float[] texs, int texOffset, int[] colors, int colorOffset, short[] indices, int indexOffset, int indexCount, Paint paint){
		canvas.drawVertices(mode, vertexCount, verts, vertOffset, texs, texOffset, colors, colorOffset, indices, indexOffset, indexCount, paint);
	}
	
	public final void drawText(char[] text, int index, int count, float x, float y, Paint paint){
		canvas.drawText(text, index, count, x, y, paint);
	}
	
	public final void drawText(CharSequence text, int start, int end, float x, float y, Paint paint){
		canvas.drawText(text, start, end, x, y, paint);
	}
	
	public final void drawText(String text, float x, float y, Paint paint){
		canvas.drawText(text, x, y, paint);
	}
	
	public final void drawText(String text, int start, int end, float x, float y, Paint paint){
		canvas.drawText(text, start, end, x, y, paint);
	}
		
	public final void drawPosText(char[] text, int index, int count, float[] pos, Paint paint){
		canvas.drawPosText(text, index, count, pos, paint);
	}
	
	public final void drawPosText(String text, float[] pos, Paint paint){
		canvas.drawPosText(text, pos, paint);
	}
	
	public final void drawTextOnPath(char[] text, int index, int count, Path path, float hOffset, float vOffset, Paint paint){
		canvas.drawTextOnPath(text, index, count, path, hOffset, vOffset, paint);
	}
	
	public final void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint){
		canvas.drawTextOnPath(text, path, hOffset, vOffset, paint);
	}
	
	public final void drawPicture(Picture picture){
		canvas.drawPicture(picture);
	}
	
	public final void drawPicture(Picture picture, RectF dst){
		canvas.drawPicture(picture, dst);
	}
	
	public final void drawPicture(Picture picture, Rect dst){
		canvas.drawPicture(picture, dst);
	}
	
	public final void drawARGB(int a, int r, int g, int b){
		canvas.drawARGB(a, r, g, b);
	}
	
	public final void drawRGB(int r, int g, int b){
		canvas.drawRGB(r, g, b);
	}
	
	/**
	 * The test uses the target's current matrix and clip, so it reflects every transform and clip
	 * applied through this wrapper.
	 */
	public final boolean quickReject(RectF rect, EdgeType type){
		return canvas.quickReject(rect, type);
	}
	
	public final boolean quickReject(Path path, EdgeType type){
		return canvas.quickReject(path, type);
	}
	
	public final boolean quickReject(float left, float top, float right, float bottom, EdgeType type){
		return canvas.quickReject(left, top, right, bottom, type);
	}
	
	/**
	 * The result comes from the target and reports whether its clip is non-empty after the
	 * operation.
	 */
	public final boolean clipRect(RectF rect, Region.Op op){
		return canvas.clipRect(rect, op);
	}
	
	public final boolean clipRect(RectF rect){
		return canvas.clipRect(rect);
	}
	
	public final boolean clipRect(Rect rect, Region.Op op){
		return canvas.clipRect(rect, op);
	}
	
	public final boolean clipRect(Rect rect){
		return canvas.clipRect(rect);
	}
	
	public final boolean clipRect(float left, float top, float right, float bottom, Region.Op op){
		return canvas.clipRect(left, top, right, bottom, op);
	}
	
	public final boolean clipRect(float left, float top, float right, float bottom){
		return canvas.clipRect(left, top, right, bottom);
	}
	
	public final boolean clipRect(int left, int top, int right, int bottom){
		return canvas.clipRect(left, top, right, bottom);
	}
	
	public final boolean clipPath(Path path, Region.Op op){
		return canvas.clipPath(path, op);
	}
	
	public final boolean clipPath(Path path){
		return canvas.clipPath(path);
	}
	
	/**
	 * Transforms accumulate on the target's matrix and are undone only by restore or
	 * restoreToCount on the same target.
	 */
	public final void translate(float dx, float dy){
		canvas.translate(dx, dy);
	}

	public final void scale(float sx, float sy){
		canvas.scale(sx, sy);
	}
	
	public final void rotate(float degrees){
		canvas.rotate(degrees);
	}
	
	public final void skew(float sx, float sy){
		canvas.skew(sx, sy);
	}
	
	public final void concat(Matrix matrix){
		canvas.concat(matrix);
	}
	
	public final int getSaveCount(){
		return canvas.getSaveCount();
	}
	
	/**
	 * The returned count belongs to the target's stack. Pass it to restoreToCount while that same
	 * target is still assigned.
	 */
	public final int save(){
		return canvas.save();
	}
	
	public final int saveLayer(RectF bounds, Paint paint, int saveFlags){
		return canvas.saveLayer(bounds, paint, saveFlags);
	}
	
	public final int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags){
		return canvas.saveLayer(left, top, right, bottom, paint, saveFlags);
	}
	
	public final int saveLayerAlpha(RectF bounds, int alpha, int saveFlags){
		return canvas.saveLayerAlpha(bounds, alpha, saveFlags);
	}
	
	public final int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags){
		return canvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags);
	}
	
	public final void restore(){
		canvas.restore();
	}
	
	public final void restoreToCount(int saveCount){
		canvas.restoreToCount(saveCount);
	}	
	
	/**
	 * Fills bounds from the target's current clip.
	 */
	public final boolean getClipBounds(Rect bounds){
		return canvas.getClipBounds(bounds);
	}
	
	public final void getMatrix(Matrix ctm){
		canvas.getMatrix(ctm);
	}
	
	/**
	 * Replaces the target's whole matrix, discarding any earlier translate, scale, rotate, skew or
	 * concat.
	 */
	public final void setMatrix(Matrix matrix){
		canvas.setMatrix(matrix);
	}
}
