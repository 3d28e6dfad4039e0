/*
 * Checks MapProjector's conversions between screen pixels and coordinates on a MapView at zoom 14
 * centred on a fixed point: both directions return null while the view has no layout, then agree
 * with the centre and with a corner point once the view is laid out at 400 by 300.
 */
package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapProjectorTest {

	MapView map;

	@After
	public void tearDown() throws InterruptedException {
		// The drawing thread ends its last frame before the frame buffer is freed.
		map.getLayerManager().finish();
		map.getLayerManager().join(5000);
		map.destroyAll();
	}

	@Test
	public void convertsBetweenScreenPixelsAndCoordinates() {
		// The graphic factory is created before any MapView is built from it.
		AndroidGraphicFactory.createInstance(RuntimeEnvironment.getApplication());
		map = new MapView(Robolectric.buildActivity(Activity.class).setup().get());
		MapProjector projector = new MapProjector(map);
		LatLong centre = new LatLong(54.6872, 25.2797);
		// The frame buffer's position is set by its first drawn frame; none is drawn here.
		MapPosition position = new MapPosition(centre, (byte) 14);
		map.getModel().mapViewPosition.setMapPosition(position);
		map.getModel().frameBufferModel.setMapPosition(position);
		assertNull(projector.screenToGeo(200, 150));
		assertNull(projector.geoToScreen(centre));

		map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		// Pixel 200,150 is the middle of this 400 by 300 view, so it must map to the centre
		// coordinate and back.
		map.layout(0, 0, 400, 300);

		LatLong middle = projector.screenToGeo(200, 150);
		assertEquals(centre.latitude, middle.latitude, 1e-9);
		assertEquals(centre.longitude, middle.longitude, 1e-9);
		assertEquals(new Point(200, 150), projector.geoToScreen(centre));
		// Pixel 30,260 lies 170 px left of and 110 px below the middle, which the expected values
		// put about 0.0146 degrees west and 0.0055 degrees south of the centre.
		LatLong corner = projector.screenToGeo(30, 260);
		assertEquals(54.6817, corner.latitude, 1e-4);
		assertEquals(25.2651, corner.longitude, 1e-4);
		Point back = projector.geoToScreen(corner);
		// Converting back allows one pixel of error from floating-point rounding.
		assertEquals(30, back.x, 1);
		assertEquals(260, back.y, 1);
	}
}
