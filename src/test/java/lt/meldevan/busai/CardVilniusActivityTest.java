/*
 * Drives CardVilniusActivity against a local card site started once for the class, checking a
 * balance lookup and its saved copy, refusals for a short number or no network, site errors, and
 * the barcode scan flow with and without a scanner app installed. Each test writes the site URL to
 * the default preferences before the screen starts, and pending AsyncTasks are reset after each
 * test. A port from freePort, with nothing listening on it, serves as an unreachable site.
 */
package lt.meldevan.busai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import barcode.ScanIntegrator;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import lt.meldevan.busaivilnius.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardVilniusActivityTest {

	/**
	 * Shared by every test in the class; started in startSite and destroyed in stopSite.
	 */
	static Process site;
	static int port;
	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Binding port 0 lets the system pick a free port; the socket closes on return, so the number
	 * is free but nothing listens on it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the project's stand-in as a subprocess, as its README says, and waits until it answers. */
	static Process serve(int port, String... command) throws Exception {
		// Output is discarded rather than piped, so a chatty server cannot block on a full pipe
		// buffer.
		Process p = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 600 times at 100 ms, about a minute; a refused connect throws and the loop
		// sleeps, a successful one returns.
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// On timeout the process is killed before failing, so it does not outlive the test run.
		p.destroy();
		throw new IllegalStateException("no answer on port " + port);
	}

	@BeforeClass
	public static void startSite() throws Exception {
		port = freePort();
		// The java launcher runs the single source file directly, with the port as its argument.
		site = serve(port, System.getProperty("java.home") + "/bin/java", "stubs/cardsite/CardSite.java", "" + port);
	}

	@AfterClass
	public static void stopSite() {
		site.destroy();
	}

	@After
	public void tearDown() {
		// Drops AsyncTasks still queued so one test's request cannot complete in the next.
		ShadowPausedAsyncTask.reset();
	}

	CardVilniusActivity open(String site) {
		// commit writes synchronously, so the screen sees the site URL when it starts.
		prefs.edit().putString("card_site", site).commit();
		return Screens.start(CardVilniusActivity.class, new Intent(app, CardVilniusActivity.class));
	}

	CardVilniusActivity check(String card, String site) {
		CardVilniusActivity a = open(site);
		((EditText) a.findViewById(R.id.card_uid)).setText(card);
		a.findViewById(R.id.btn_check).performClick();
		Screens.settle();
		return a;
	}

	static String result(Activity a) {
		return ((TextView) a.findViewById(R.id.results)).getText().toString();
	}

	@Test
	public void knownCardShowsItsBalanceAndKeepsIt() throws Exception {
		CardVilniusActivity a = open("http://127.0.0.1:" + port + "/");
		((EditText) a.findViewById(R.id.card_uid)).setText("1234567890");
		a.findViewById(R.id.btn_check).performClick();
		// Before settling, the result area's first child holds a ProgressBar, showing the request
		// is still pending.
		ViewGroup spinner = (ViewGroup) ((ViewGroup) a.findViewById(R.id.resultView)).getChildAt(0);
		assertTrue(spinner.getChildAt(0) instanceof ProgressBar);
		Screens.settle();
		String shown = result(a);
		assertTrue(shown, shown.matches("Kortelė 1234567890 \\(Suaugusiojo\\): likutis 12\\.50 €\\s+\\d{4} \\d\\d \\d\\d \\d\\d:\\d\\d\\s*"));
		assertEquals("1234567890", prefs.getString("card_uid_vilnius", null));
		// The default contains <a, so this fails both when the saved data is missing and when it
		// still holds that markup.
		assertFalse(prefs.getString("card_data_vilnius", "<a").contains("<a"));

		// Reopened against a port with nothing listening, the screen still shows the saved number
		// and the same result text.
		a = open("http://127.0.0.1:" + freePort() + "/");
		assertEquals("1234567890", ((EditText) a.findViewById(R.id.card_uid)).getText().toString());
		assertEquals(shown, result(a));
	}

	@Test
	public void shortNumberOrNoNetworkSendsNothing() {
		check("1234", "http://127.0.0.1:" + port + "/");
		assertEquals(app.getString(R.string.card_no_too_short), ShadowToast.getTextOfLatestToast());
		// With no active network the check is refused with a toast and nothing is added to the
		// result area.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		CardVilniusActivity a = check("1234567890", "http://127.0.0.1:" + port + "/");
		assertEquals(app.getString(R.string.need_internet_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.resultView)).getChildCount());
	}

	@Test
	public void siteErrorsAreShown() throws Exception {
		assertTrue(result(check("999999", "http://127.0.0.1:" + port + "/")).startsWith("Kortelė nerasta"));
		// A port with nothing listening makes the request itself fail, shown with the Klaida
		// prefix.
		assertTrue(result(check("999999", "http://127.0.0.1:" + freePort() + "/")).startsWith("Klaida: "));
	}

	static void scan(Activity a) {
		// The scan button is the last child of the compatibility action bar.
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.actionbar_compat);
		bar.getChildAt(bar.getChildCount() - 1).performClick();
	}

	@Test
	public void scanWithoutScannerOffersTheStore() {
		CardVilniusActivity a = open("http://127.0.0.1:" + port + "/");
		scan(a);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.barcode_integrate_title), shadowOf(d).getTitle().toString());
		assertEquals(app.getString(R.string.barcode_integrate_message), shadowOf(d).getMessage().toString());
		assertEquals(app.getString(R.string.dialog_no), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(app.getString(R.string.dialog_yes), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The positive button must start a view intent for the first entry of KNOWN_TARGETS.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + ScanIntegrator.KNOWN_TARGETS.get(0), store.getDataString());
	}

	@Test
	public void scanResultFillsTheNumberAndChecksIt() throws Exception {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		// Registers a scanner activity with the SCAN action and the default category, which
		// implicit activity intents need to resolve, so the scan starts directly instead of
		// showing the install dialog.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
		CardVilniusActivity a = open("http://127.0.0.1:" + port + "/");
		scan(a);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The scan uses request code 49374, and the intent is pinned to the one installed scanner
		// package with every format listed comma-separated.
		assertEquals(49374, started.requestCode);
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		assertEquals("com.google.zxing.client.android", started.intent.getPackage());
		assertEquals(String.join(",", ScanIntegrator.ALL_FORMATS), started.intent.getStringExtra("SCAN_FORMATS"));

		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2345678901"));
		Screens.settle();
		assertEquals("2345678901", ((EditText) a.findViewById(R.id.card_uid)).getText().toString());
		assertTrue(result(a).contains("likutis 0.80 €"));

		// A cancelled scan leaves the number as it was and never triggers the short-number toast.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("2345678901", ((EditText) a.findViewById(R.id.card_uid)).getText().toString());
		assertFalse(ShadowToast.showedToast(app.getString(R.string.card_no_too_short)));
	}

	@Test
	public void requestFromBeforeARotationLeavesScansToTheNewScreen() {
		// The old screen's check is still pending when a new instance is built; after settling,
		// the new instance must still accept a scan result sent with the scan request code.
		CardVilniusActivity before = open("http://127.0.0.1:" + port + "/");
		((EditText) before.findViewById(R.id.card_uid)).setText("1234567890");
		before.findViewById(R.id.btn_check).performClick();
		CardVilniusActivity a = Robolectric.buildActivity(CardVilniusActivity.class, new Intent(app, CardVilniusActivity.class)).setup().get();
		Screens.settle();
		a.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2345678901"));
		assertEquals("2345678901", ((EditText) a.findViewById(R.id.card_uid)).getText().toString());
	}
}
