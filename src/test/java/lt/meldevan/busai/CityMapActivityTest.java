/*
 * Drives CityMapActivity in its home, stop and route modes, chosen by the intent extras open puts,
 * checking the map's start position and limits, the scale bar preference, the one-time map file
 * copy, stop markers and their selection, and the error shown when the map file cannot be written.
 */
package lt.meldevan.busai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;

import lt.meldevan.busaivilnius.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.GroupLayer;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.IMapViewPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CityMapActivityTest {

	Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * A String value becomes a string extra and anything else non-null an int extra; a null value
	 * adds no extra, which opens the home map.
	 */
	CityMapActivity open(String key, Object value) {
		Intent intent = new Intent(app, CityMapActivity.class);
		if (value instanceof String) {
			intent.putExtra(key, (String) value);
		} else if (value != null) {
			intent.putExtra(key, (Integer) value);
		}
		return Screens.start(CityMapActivity.class, intent);
	}

	static IMapViewPosition pos(CityMapActivity a) {
		return a.mapView.getModel().mapViewPosition;
	}

	@Test
	public void homeMapShowsTheMapFileBoxAndCopiesItOnce() {
		CityMapActivity a = open(null, null);
		// The expected centre 54.70, 25.25 is the middle of this box, which is also the map limit.
		BoundingBox box = new BoundingBox(54.60, 25.10, 54.80, 25.40);
		assertEquals(54.70, pos(a).getCenter().latitude, 1e-6);
		assertEquals(25.25, pos(a).getCenter().longitude, 1e-6);
		assertEquals(12, pos(a).getZoomLevel());
		assertEquals(11, pos(a).getZoomLevelMin());
		assertEquals(box, pos(a).getMapLimit());
		assertFalse(a.mapView.getMapScaleBar().isVisible());
		// After the first open the saved map version equals the app's map_version resource.
		assertEquals(app.getResources().getInteger(R.integer.map_version),
				PreferenceManager.getDefaultSharedPreferences(app).getInt("mapVersion", -1));

		File map = new File(app.getFilesDir(), "vilnius.map");
		// A recognisable timestamp on the copied file; if the second open copied the map again,
		// the modification time would change.
		map.setLastModified(1000000000000L);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("map_display_scalebar", true).commit();
		a = open(null, null);
		assertEquals(1000000000000L, map.lastModified());
		assertTrue(a.mapView.getMapScaleBar().isVisible());
	}

	@Test
	public void stopMapMarksAndCentresTheStop() {
		Screens.freshDatabase();
		CityMapActivity a = open("stopID", "0704");
		// back from another window: the stop keeps its one marker
		a.onWindowFocusChanged(false);
		a.onWindowFocusChanged(true);
		LatLong stop = new LatLong(54.68640, 25.28760);
		Marker marker = null;
		int markers = 0;
		for (Layer layer : a.mapView.getLayerManager().getLayers()) {
			if (layer instanceof Marker) {
				marker = (Marker) layer;
				markers++;
			}
		}
		assertEquals(1, markers);
		assertEquals(stop.latitude, marker.getLatLong().latitude, 1e-6);
		assertEquals(stop.longitude, marker.getLatLong().longitude, 1e-6);
		assertEquals(15, pos(a).getZoomLevel());
		assertTrue(Screens.words(a).contains("Katedros aikštė\nVrublevskio g., Vilnius\n"));

		// Moves the map away first so the stop icon's recentring is observable.
		a.mapView.setCenter(new LatLong(54.65, 25.2));
		a.findViewById(R.id.stopIcon).performClick();
		assertEquals(stop.latitude, pos(a).getCenter().latitude, 1e-6);
		assertEquals(stop.longitude, pos(a).getCenter().longitude, 1e-6);
	}

	@Test
	public void routeMapMarksEveryStopAndSelectsTheTappedOne() {
		Screens.freshDatabase();
		CityMapActivity a = open("routeID", 1);
		GroupLayer group = null;
		for (Layer layer : a.mapView.getLayerManager().getLayers()) {
			if (layer instanceof GroupLayer) {
				group = (GroupLayer) layer;
			}
		}
		// Route 1 has six stops; at the opening zoom all fit on screen and one level closer they
		// do not.
		assertEquals(6, group.layers.size());
		assertTrue(allShown(a, group));
		pos(a).setZoomLevel((byte) (pos(a).getZoomLevel() + 1));
		assertFalse(allShown(a, group));
		// Restores the zoom so the marker's pixel position below matches what the tap uses.
		pos(a).setZoomLevel((byte) (pos(a).getZoomLevel() - 1));

		CityMapActivity.StopMarker m = (CityMapActivity.StopMarker) group.layers.get(3);
		Point p = a.mapView.getMapViewProjection().toPixels(m.getLatLong());
		assertTrue(group.onTap(m.getLatLong(), null, p));
		// Tapping a marker swaps its bitmap for the shared focus bitmap and shows that stop's
		// details.
		assertSame(CityMapActivity.stopFocusMarker, m.getBitmap());
		assertTrue(Screens.words(a).contains("Katedros aikštė\nVrublevskio g., Vilnius\n"));

		// A tap 300 px from the marker is not consumed, restores the plain marker bitmap and hides
		// the stop info.
		assertFalse(group.onTap(null, null, new Point(p.x + 300, p.y + 300)));
		assertSame(CityMapActivity.stopMarker, m.getBitmap());
		assertEquals(View.GONE, a.stopInfoView.getVisibility());
	}

	static boolean allShown(CityMapActivity a, GroupLayer group) {
		for (Layer layer : group.layers) {
			Point p = a.mapView.getMapViewProjection().toPixels(((Marker) layer).getLatLong());
			// Edges count as shown; a point exactly at width or height passes.
			if (p.x < 0 || p.y < 0 || p.x > a.mapView.getWidth() || p.y > a.mapView.getHeight()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void mapThatCannotBeCopiedShowsTheErrorAndItsOkCloses() {
		// A directory at the map file's path makes the copy fail.
		new File(app.getFilesDir(), "vilnius.map").mkdirs();
		CityMapActivity a = open("stopID", "0704");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.not_enough_free_space),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle();
		assertTrue(a.isFinishing());
	}
}
