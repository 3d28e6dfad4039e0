/*
 * Covers the route variants screen and the route stops screen for trolleybus route 2. The helpers
 * build route extras, tap list rows, press the last action-bar button, and read the favourites
 * table back through a separate TransitDatabase. The variants screen groups variants under
 * headers, its star adds and then removes the route favourite, and a tapped variant opens its
 * stops. The stops screen lists stops in route order, opens a stop's timetable with the stop's
 * position, and opens the map for the route.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.actionbar.TransitDatabase;
import lt.meldevan.busaivilnius.R;

@RunWith(RobolectricTestRunner.class)
public class RouteScreensTest {

	@Before
	public void setUp() {
		Screens.freshDatabase();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	static Intent route(int routeId) {
		// The intent has no component, so callers set one or pass it to `Screens.start` with the
		// class.
		return new Intent().putExtra("transportType", 0).putExtra("routeNum", "2")
				.putExtra("routeID", routeId).putExtra("routeType", "a-b");
	}

	/** The last button in the action bar: the star or the map button. */
	static View lastButton(Activity a) {
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.actionbar_compat);
		return bar.getChildAt(bar.getChildCount() - 1);
	}

	static Intent tap(ListActivity a, int i) {
		ListView list = a.getListView();
		// Unlike `StopScreensTest.tap`, this taps the laid-out child view, so row `i` must be on
		// screen.
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		return shadowOf(a).getNextStartedActivity();
	}

	static String favorites() {
		TransitDatabase db = new TransitDatabase(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.database.rawQuery("SELECT cat, uri FROM tbl_favorites", null);
		String out = "";
		while (c.moveToNext()) {
			// Rows come out as "cat:uri" each followed by a space, so a single route favourite
			// reads "0:0;2 ".
			out += c.getInt(0) + ":" + c.getString(1) + " ";
		}
		c.close();
		db.close();
		return out;
	}

	@Test
	public void variantsShowHeadersStarAndOpenStops() {
		RouteTypeActivity a = Screens.start(RouteTypeActivity.class, route(0));
		assertEquals("2 trolleybus\nMain routes\nStotis – Žirmūnai\na-b\nŽirmūnai – Stotis\nb-a\n"
				+ "Other routes\nStotis – Kalvarijų turgus\na-c\n", Screens.words(a));
		// The star toggles: the first press stores category 0 with uri "transport type;route
		// number", and the second press deletes it.
		lastButton(a).performClick();
		assertEquals("Route added to favorites", ShadowToast.getTextOfLatestToast());
		assertEquals("0:0;2 ", favorites());
		lastButton(a).performClick();
		assertEquals("Route removed from favorites", ShadowToast.getTextOfLatestToast());
		assertEquals("", favorites());

		// Position 2 is the third variant, a-c, which is expected to carry route id 3.
		Intent next = tap(a, 2);
		assertEquals(RouteStopsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("routeID", 0));
		assertEquals("a-c", next.getStringExtra("routeType"));
		assertEquals("2", next.getStringExtra("routeNum"));
		assertEquals(0, next.getIntExtra("transportType", -1));
	}

	@Test
	public void stopsInOrderOpenTimetableAndMap() {
		RouteStopsActivity a = Screens.start(RouteStopsActivity.class, route(1));
		assertEquals("2 trolleybus\nStotis – Žirmūnai\nStotis\nAušros vartai\nKatedros aikštė\n"
				+ "Žaliasis tiltas\nKalvarijų turgus\nŽirmūnai\n", Screens.words(a));
		// The third stop, 0704, is sent with offset 2, its zero-based position on the route.
		Intent next = tap(a, 2);
		assertEquals(TimetableActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("0704", next.getStringExtra("stopID"));
		assertEquals(2, next.getIntExtra("stopOffset", -1));
		assertEquals(1, next.getIntExtra("routeID", 0));
		assertEquals("a-b", next.getStringExtra("routeType"));

		// On the stops screen the last action-bar button opens the city map for this route id.
		lastButton(a).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(CityMapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("routeID", 0));
	}
}
