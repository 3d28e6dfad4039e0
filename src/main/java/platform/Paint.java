/*
 * Keeps each drawing attribute in a plain field behind a setter and getter, with no checks or
 * conversion; until set, the numbers read as zero and the font family and style as null.
 */
package platform;

import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;

/**
 * Drawing attributes; it keeps what it is set to.
 */
public final class Paint {
	
	private int color;
	private FontFamily fontFamily;
	private FontStyle fontStyle;
	private float textSize;
	private float strokeWidth;
	private int style;
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public int getColor() {
		return color;
	}
	
	/**
	 * Family and style are replaced as a pair, so passing null for either one clears it.
	 */
	public void setTypeface(FontFamily fontFamily, FontStyle fontStyle) {
		this.fontFamily = fontFamily;
		this.fontStyle = fontStyle;
	}
	
	public FontFamily getFontFamily() {
		return fontFamily;
	}
	
	public FontStyle getFontStyle() {
		return fontStyle;
	}
	
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
	
	public float getTextSize() {
		return textSize;
	}
	
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}
	
	public float getStrokeWidth() {
		return strokeWidth;
	}
	
	public void setStyle(int style) {
		this.style = style;
	}
	
	public int getStyle() {
		return style;
	}
	
}
