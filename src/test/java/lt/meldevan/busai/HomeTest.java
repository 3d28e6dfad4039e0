/*
 * Checks the home screen and what it leads to. Each dashboard button must be visible and start its
 * own screen. The settings screen must list three preferences in a fixed order. The action bar's
 * info button must open a dialog with the app version name, the timetable update time and the data
 * provider from a freshly installed database.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import lt.meldevan.busaivilnius.R;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void eachDashboardButtonStartsItsScreen() {
		HomeActivity home = Screens.start(HomeActivity.class, null);
		// The two arrays run in parallel: `ids[i]` must start `screens[i]`.
		int[] ids = { R.id.home_btn_transport, R.id.home_btn_stops, R.id.home_btn_favorites,
				R.id.home_btn_map, R.id.home_btn_settings, R.id.home_btn_card_vilnius, R.id.home_btn_fastest_route };
		Class<?>[] screens = { TransportActivity.class, StopsActivity.class, FavoritesActivity.class,
				CityMapActivity.class, SettingsActivity.class, CardVilniusActivity.class, FastestRouteActivity.class };
		for (int i = 0; i < ids.length; i++) {
			View button = home.findViewById(ids[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			assertTrue(button.performClick());
			// Reading the next started activity consumes it, so each pass sees only the intent
			// from its own click.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void settingsListsLanguageScaleBarAndDataUpdate() {
		PreferenceScreen prefs = Screens.start(SettingsActivity.class, null).getPreferenceScreen();
		// Exactly three entries, in this order: language key, scale bar key, then an entry whose
		// intent opens DataUpdateActivity.
		assertEquals(3, prefs.getPreferenceCount());
		assertEquals("language", prefs.getPreference(0).getKey());
		assertEquals("map_display_scalebar", prefs.getPreference(1).getKey());
		assertEquals("lt.meldevan.busai.DataUpdateActivity", prefs.getPreference(2).getIntent().getComponent().getClassName());
	}

	@Test
	public void infoButtonShowsVersionProviderAndUpdateDate() throws Exception {
		// A fresh database makes the dialog show the shipped provider and update time.
		Screens.freshDatabase();
		HomeActivity home = Screens.start(HomeActivity.class, null);
		ViewGroup bar = home.actionBar.getActionBar();
		int i = 0;
		// The info button is taken to be the first ImageButton among the action bar's children.
		while (!(bar.getChildAt(i) instanceof ImageButton)) {
			i++;
		}
		bar.getChildAt(i).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The version name is read from the package manager rather than fixed, so the expected
		// title follows the build.
		String version = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
		assertNotNull(version);
		assertEquals("Vilnius Transport " + version, shadowOf(dialog).getTitle().toString());
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains("Timetables updated: 2026-12-01 04:00"));
		assertTrue(message, message.contains("Timetable data: Vilniaus viešasis transportas (sample data)"));
	}
}
