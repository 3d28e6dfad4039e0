/*
 * Configures two bold default-font paints, one with a text size and a stroke width and one with a
 * text size only, each scaled by settings.getScale().
 */
package app.render;

import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import model.Settings;
import platform.Paint;
import platform.PlatformRenderContext;

import java.util.concurrent.TimeUnit;

public final class ChartPainter {
	
	static {
		TimeUnit.SECONDS.toNanos(1L);
	}
	
	public ChartPainter(PlatformRenderContext renderContext, Settings settings) {
		
		// Colours
		
		Paint fgColour = new Paint();
		fgColour.setColor(6);
		fgColour.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		// At scale 2.0 this gives a text size of 50 and, two lines below, a stroke width of 4.
		fgColour.setTextSize(settings.getScale()*25.0F);
		fgColour.setStrokeWidth(settings.getScale()*2.0F);
		fgColour.setStyle(2);
		
		// Text
		
		Paint fgText = new Paint();
		fgText.setColor(4);
		fgText.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		fgText.setTextSize(settings.getScale()*25.0F);
		
	}
	
}
