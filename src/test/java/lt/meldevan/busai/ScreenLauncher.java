package lt.meldevan.busai;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the screen named by -Dscreen (HomeActivity by default) as Android would, with the extras
 * given by -Dextras=key=value,int:key=value (an int: key is passed as an int), after storing the
 * settings given by -Dprefs=key=value (e.g. card_site or update_url pointing at a stand-in), and
 * prints its words.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void startsTheNamedScreen() throws Exception {
		// Run by hand with system properties. With none given, the home screen is shown.
		String screen = System.getProperty("screen", "HomeActivity");
		Class<? extends Activity> cls = Class.forName("lt.meldevan.busai." + screen).asSubclass(Activity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// An unset property splits into one empty string. Pairs without "=" are skipped.
		for (String pair : System.getProperty("prefs", "").split(",")) {
			// The split limit of 2 lets a value contain "=".
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				// commit() writes the setting before the screen starts and reads it.
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(kv[0], kv[1]).commit();
			}
		}
		String extras = System.getProperty("extras", "");
		for (String pair : extras.split(",")) {
			String[] kv = pair.split("=", 2);
			// Only keys with the "int:" prefix are passed as ints, and their values must parse as
			// integers.
			if (kv.length == 2 && kv[0].startsWith("int:")) {
				intent.putExtra(kv[0].substring(4), Integer.parseInt(kv[1]));
			} else if (kv.length == 2) {
				intent.putExtra(kv[0], kv[1]);
			}
		}
		Activity activity = Screens.start(cls, intent);
		String words = Screens.words(activity);
		System.out.println("== " + screen + " ==\n" + words + "toast: " + ShadowToast.getTextOfLatestToast());
		// Fails when the screen shows no text at all.
		assertFalse(words.isEmpty());
	}
}
