/*
 * Exercises the favourites screen, which has one pager tab per favourite category. The first test
 * starts with nothing stored, adds a route, a timetable and a stop favourite through each screen's
 * star button, and asks the screen to reload. It then checks each tab's rows and the screen its
 * first row opens. Finally it removes the stop through the long-press menu. The second test stores
 * a timetable favourite for a variant that does not exist and expects its tab to show no rows.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import app.actionbar.TransitDatabase;

import lt.meldevan.busaivilnius.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@Before
	public void setUp() {
		Screens.freshDatabase();
		// The flag is static, so it is cleared here to keep one test's value from carrying into
		// the next.
		FavoritesActivity.needsReload = false;
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	/** Each tab's title and rows; tapping a tab's first row, the screen it opens with its extras. */
	static String tabs(FavoritesActivity a) {
		String s = "";
		for (int p = 0; p < a.pagerAdapter.getCount(); p++) {
			ListView list = (ListView) a.pagerAdapter.instantiateItem(new ViewPager(a), p);
			Intent next = StopScreensTest.tap(a, list, 0);
			s += "#" + a.pagerAdapter.getPageTitle(p) + "\n" + StopScreensTest.rows(list)
					+ next.getComponent().getShortClassName() + " " + next.getExtras() + "\n";
		}
		return s;
	}

	/**
	 * The stops tab's expected text; after the removal the whole block is expected to vanish from
	 * the output.
	 */
	static final String STOPS = "#Stops\nKatedros aikštė|to Žaliasis tiltas|\n"
			+ "lt.meldevan.busai.StopTimetableActivity Bundle[{nextStopId=0706, stopId=0704}]\n";

	@Test
	public void oneTabPerKindEachRowOpensItsScreenLongPressRemoves() {
		FavoritesActivity a = Screens.start(FavoritesActivity.class, StopScreensTest.intent(FavoritesActivity.class));
		assertTrue(Screens.words(a).contains("No favorites yet"));
		Intent route = StopScreensTest.intent(RouteTypeActivity.class, "routeNum", "10(iki 2026-12-31)").putExtra("transportType", 1);
		TimetableTest.tap(Screens.start(RouteTypeActivity.class, route), R.string.home_favorites);
		TimetableTest.tap(Screens.start(TimetableActivity.class, TimetableTest.intent(0, "2", "a-b", 1, "0701")), R.string.home_favorites);
		Intent stop = StopScreensTest.intent(StopTimetableActivity.class, "stopId", "0704", "nextStopId", "0706");
		TimetableTest.tap(Screens.start(StopTimetableActivity.class, stop), R.string.home_favorites);
		// The favourites were added after this screen loaded; this result call and the settle that
		// follows make it read them again.
		a.onActivityResult(1, Activity.RESULT_OK, null);
		Screens.settle();
		String shown = tabs(a);
		// Tabs come in the order routes, timetables, stops, and the route row shows its validity
		// note in red.
		assertEquals("#Routes\n10|Stotis – Antakalnis\n[ffff0000]* valid iki 2026-12-31|\n"
				+ "lt.meldevan.busai.RouteTypeActivity Bundle[{transportType=1, routeNum=10(iki 2026-12-31)}]\n"
				+ "#Timetables\n2|Stotis – Žirmūnai|Stotis|\nlt.meldevan.busai.TimetableActivity "
				+ "Bundle[{stopOffset=0, transportType=0, stopID=0701, routeNum=2, routeType=a-b, routeID=1}]\n"
				+ STOPS, shown);
		for (int i = 0; i < a.viewPager.getChildCount(); i++) {
			View page = a.viewPager.getChildAt(i);
			// The stops page is found among the pager's children by its adapter type, and its
			// first row is long-pressed.
			if (page instanceof ListView && ((ListView) page).getAdapter() instanceof FavoritesActivity.StopFavoritesAdapter) {
				assertTrue(((ListView) page).getChildAt(0).performLongClick());
			}
		}
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove", "" + menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		Screens.settle();
		assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
		assertEquals(shown.replace(STOPS, ""), tabs(a));
	}

	@Test
	public void timetableFavouriteOfARouteThatIsGoneShowsNoRow() {
		TransitDatabase db = new TransitDatabase(RuntimeEnvironment.getApplication());
		db.open();
		// Route 2 has no "a-x" variant, since its variants are a-b, b-a and a-c, so this favourite
		// points at nothing.
		db.database.execSQL("INSERT INTO tbl_favorites (cat, uri) VALUES (?, ?)", new Object[] { 1, "0;2;a-x;1;2;0704" });
		db.close();
		FavoritesActivity a = Screens.start(FavoritesActivity.class, StopScreensTest.intent(FavoritesActivity.class));
		// The tab is still titled Timetables even though it gets zero rows.
		assertEquals("Timetables", a.pagerAdapter.getPageTitle(0));
		assertEquals(0, ((ListView) a.pagerAdapter.instantiateItem(new ViewPager(a), 0)).getCount());
	}
}
