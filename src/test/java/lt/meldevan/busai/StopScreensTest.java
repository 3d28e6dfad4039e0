/*
 * Covers the stop search list, the directions list for a stop, and the departures from a stop
 * toward a chosen next stop. The default time zone is set to Vilnius before each test and restored
 * afterwards, so times shown by the screens match the clock that `departures` sets. The shared
 * helpers read rows as "text|" runs, tap rows through the adapter, read the empty text and type
 * into the search field. FavoritesTest and RouteScreensTest reuse them.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.TimeZone;

import lt.meldevan.busaivilnius.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.actionbar.TransitDatabase;

@RunWith(RobolectricTestRunner.class)
public class StopScreensTest {

	/**
	 * The zone in effect when the class loads, kept so `tearDown` can put it back.
	 */
	static final TimeZone ZONE = TimeZone.getDefault();

	@Before
	public void setUp() {
		Screens.freshDatabase();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vilnius"));
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
		TimeZone.setDefault(ZONE);
	}

	/**
	 * Extras come in key, value pairs, all strings; an odd count runs past the end of the array.
	 */
	static Intent intent(Class<?> cls, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	/** The shown texts of each row (colour spans marked), one line a row. */
	static String rows(ListView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s += texts(list.getAdapter().getView(i, null, list)) + "\n";
		}
		return s;
	}

	static String texts(View v) {
		String s = "";
		// Visible TextViews are written depth-first, each followed by "|", with colour spans
		// marked by `TimetableTest.marked`; views that are not visible are skipped along with
		// their children.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
			s = TimetableTest.marked(((TextView) v).getText()) + "|";
		} else if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s += texts(((ViewGroup) v).getChildAt(i));
			}
		}
		return s;
	}

	/** Taps row i and returns the started activity's intent. */
	static Intent tap(Activity a, ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		return shadowOf(a).getNextStartedActivity();
	}

	/** The text shown while the list is empty. */
	static String empty(Activity a) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Returns "" unless the list is empty and its empty view is actually shown, so a hidden
		// empty text does not count.
		return list.getCount() == 0 && list.getEmptyView().isShown() ? ((TextView) a.findViewById(R.id.emptyText)).getText().toString() : "";
	}

	static void type(StopsActivity a, String text, int rows) throws Exception {
		a.searchEdit.setText(text);
		// The search filters asynchronously, so this waits up to about 5 s for the row count; on a
		// timeout the caller's assertion reports the mismatch.
		for (int i = 0; i < 500 && a.getListView().getCount() != rows; i++) {
			Thread.sleep(10);
			Screens.settle();
		}
	}

	@Test
	public void stopsListsEveryNameFindsByFoldedTextAndOpensDirections() throws Exception {
		StopsActivity a = Screens.start(StopsActivity.class, intent(StopsActivity.class));
		assertEquals("Antakalnio žiedas|\nAntakalnis|\nAušros vartai|\nKalvarijų turgus|\nKatedros aikštė|\nLukiškių aikštė|\n"
				+ "Rotušė|\nStotis|\nŽaliasis tiltas|\nŽirmūnai|\n", rows(a.getListView()));
		// The stops action-bar button is what reveals the search field.
		TimetableTest.tap(a, R.string.home_stops);
		assertTrue(a.searchEdit.isShown());
		type(a, "xyz", 0);
		assertEquals("Stop not found", empty(a));
		// "ausros" typed without accents still matches the accented name.
		type(a, "ausros", 1);
		assertEquals("Aušros vartai|\n", rows(a.getListView()));
		Intent next = tap(a, a.getListView(), 0);
		assertEquals(StopsDirectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Aušros vartai", next.getStringExtra("stopName"));
	}

	/** Leaving a screen before its list loads: the load must not run on the closed database. */
	@Test
	public void leavingScreensBeforeTheyLoadCancelsTheirLoads() throws Exception {
		Intent[] screens = { intent(StopsActivity.class), RouteScreensTest.route(0).setClass(RuntimeEnvironment.getApplication(), RouteTypeActivity.class),
				TimetableTest.intent(0, "2", "a-b", 1, "0701"), intent(FavoritesActivity.class) };
		for (Intent screen : screens) {
			// Each screen gets a new paused executor, so its load stays queued until after
			// `destroy` and only then runs in `settle`; the test passes if nothing throws.
			Screens.executor = new PausedExecutorService();
			ShadowPausedAsyncTask.overrideExecutor(Screens.executor);
			Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen)
					.setup().pause().stop().destroy();
			Screens.settle();
		}
	}

	@Test
	public void directionsListNextStopsWithColouredRoutesOrLastStop() {
		StopsDirectionActivity a = Screens.start(StopsDirectionActivity.class, intent(StopsDirectionActivity.class, "stopName", "Katedros aikštė"));
		String rows = rows(a.getListView());
		String[] sorted = rows.split("\n");
		// Row order is not fixed, so only the sorted contents are compared.
		Arrays.sort(sorted);
		assertEquals("to Antakalnis|[ffd32f2f]7 [ff1565c0]10(iki 2026-12-31) |\nto Aušros vartai|[ffd32f2f]2 |\n"
				+ "to Rotušė|[ff1565c0]10(iki 2026-12-31) |\nto Žaliasis tiltas|[ffd32f2f]2 |\nto Žaliasis tiltas|[ffd32f2f]7 |",
				String.join("\n", sorted));
		// The index is looked up in the unsorted rows so the tap hits the Rotušė row.
		Intent next = tap(a, a.getListView(), Arrays.asList(rows.split("\n")).indexOf("to Rotušė|[ff1565c0]10(iki 2026-12-31) |"));
		assertEquals(StopTimetableActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("0705 0709", next.getStringExtra("stopId") + " " + next.getStringExtra("nextStopId"));

		a = Screens.start(StopsDirectionActivity.class, intent(StopsDirectionActivity.class, "stopName", "Antakalnis"));
		// Antakalnis has no next stop, so the screen shows "Last stop".
		assertEquals("Last stop", empty(a));
	}

	static StopTimetableActivity departures(int day, int hour, int minute, String stop, String next) {
		// The clock is set to the given day and time of the test month in Vilnius local time.
		SystemClock.setCurrentTimeMillis(LocalDateTime.of(2026, 6, day, hour, minute).atZone(ZoneId.of("Europe/Vilnius")).toInstant().toEpochMilli());
		return Screens.start(StopTimetableActivity.class, intent(StopTimetableActivity.class, "stopId", stop, "nextStopId", next));
	}

	@Test
	public void departuresFromNowTowardTheNextStop() {
		// Wednesday 22:30: the weekday trips from then on, not the Saturday 22:30 or Sunday 22:40 ones
		StopTimetableActivity a = departures(10, 22, 30, "0701", "0703");
		String bus10 = "10|Antakalnis\n[ffff0000]* valid iki 2026-12-31|";
		// From 22:30 the rows are 22:35, 22:40 and 23:05 toward 0703, each bus 10 row carrying its
		// red validity note.
		assertEquals(bus10 + "22:35|\n2|Žirmūnai|22:40|\n" + bus10 + "23:05|\n", rows(a.getListView()));
		TimetableTest.tap(a, R.string.home_favorites);
		// A stop favourite is stored under category 2 as "stop;next stop".
		assertEquals("2 0701;0703\n", TimetableTest.favorites(a.database));
		TimetableTest.tap(a, R.string.home_map);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(CityMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("0701", map.getStringExtra("stopID"));

		ListView list = departures(11, 6, 0, "0701", "0703").getListView();
		// At 06:00 on the next day 25 departures are listed, from 06:00 to 09:35.
		assertEquals(25, list.getCount());
		assertEquals("2|Žirmūnai|06:00|" + bus10 + "09:35|", texts(list.getAdapter().getView(0, null, list)) + texts(list.getAdapter().getView(24, null, list)));

		assertEquals("No departures today", empty(departures(12, 23, 30, "0709", "0702")));
		// no route serves the pair
		assertEquals("No departures today", empty(departures(12, 10, 0, "0701", "0711")));
		// a next stop whose id starts that of the stop the routes go to
		TransitDatabase db = new TransitDatabase(RuntimeEnvironment.getApplication());
		db.open();
		// Adding stop "070", a prefix of "0701", checks that a next stop is matched by its whole
		// id and not by a prefix.
		db.database.execSQL("INSERT INTO tbl_stops (sid, name) VALUES (?, ?)", new Object[] { "070", "Vingis" });
		db.close();
		assertEquals("No departures today", empty(departures(12, 10, 0, "0701", "070")));
	}
}
