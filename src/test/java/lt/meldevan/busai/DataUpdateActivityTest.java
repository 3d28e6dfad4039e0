/*
 * Runs DataUpdateActivity against local servers that serve the route and stop files, checking what
 * a successful update writes to the transit database, the errors for an unreachable site or no
 * network, and that a download cut off partway leaves the tables unchanged. Each test starts and
 * ends with a fresh database, and the default time zone is restored afterwards.
 */
package lt.meldevan.busai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.actionbar.TransitDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimeZone;

import lt.meldevan.busaivilnius.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataUpdateActivityTest {

	static Process site;
	static int port;
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * Saved so tearDown can restore the zone that updateLoadsTheSiteFiles changes.
	 */
	TimeZone zone = TimeZone.getDefault();

	@BeforeClass
	public static void startSite() throws Exception {
		port = CardVilniusActivityTest.freePort();
		// Python's built-in HTTP server, bound to the loopback address, serves the stub files from
		// stubs/data.
		site = CardVilniusActivityTest.serve(port, "python3", "-m", "http.server", "--bind", "127.0.0.1", "--directory", "stubs/data", "" + port);
	}

	@AfterClass
	public static void stopSite() {
		site.destroy();
	}

	@Before
	public void setUp() {
		Screens.freshDatabase();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
		TimeZone.setDefault(zone);
		Screens.freshDatabase();
	}

	DataUpdateActivity update(int port) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update_url", "http://127.0.0.1:" + port + "/").commit();
		return Screens.start(DataUpdateActivity.class, new Intent(app, DataUpdateActivity.class));
	}

	/**
	 * Returns the first column of the first row.
	 */
	static String first(TransitDatabase db, String sql) {
		Cursor c = db.database.rawQuery(sql, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	@Test
	public void updateLoadsTheSiteFiles() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vilnius"));
		SystemClock.setCurrentTimeMillis(1904270580000L); // 2030-05-06 07:03 in Vilnius
		DataUpdateActivity a = update(port);
		assertEquals(app.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// The downloaded files are removed from the cache directory once loaded.
		assertFalse(new File(a.getCacheDir(), "routes.txt").exists());
		assertFalse(new File(a.getCacheDir(), "stops.txt").exists());

		TransitDatabase db = new TransitDatabase(app);
		db.open();
		// The site files give 10 routes and 15 stops, replacing the fresh database's 8 and 13.
		assertEquals("10 15", first(db, "SELECT (SELECT count(*) FROM tbl_routes) || ' ' || (SELECT count(*) FROM tbl_stops)"));
		// Route stop lists are stored with a semicolon before and after each stop ID.
		assertEquals("1 1 ;0714;0708;0706;0715;", first(db,
				"SELECT transport || ' ' || lowfloor || ' ' || routestops FROM tbl_routes WHERE routenum='88' ORDER BY _id"));
		// A search typed without diacritics still finds Šeškinė.
		Cursor c = db.searchStops("seskine");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Šeškinė", c.getString(c.getColumnIndexOrThrow("name")));
		c.close();
		// The update time is stored as local time in the default zone, formatted year-month-day
		// hours:minutes.
		assertEquals("2030-05-06 07:03", first(db, "SELECT data_update FROM tbl_info WHERE _id=1"));
		db.close();
	}

	@Test
	public void updateNeedsTheSiteAndTheNetwork() throws Exception {
		update(CardVilniusActivityTest.freePort());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.update_download_error)));

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Without a network the screen finishes at once with its own toast.
		assertTrue(update(port).isFinishing());
		assertEquals(app.getString(R.string.update_needs_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void droppedDownloadKeepsTheTablesAndAnEmptyCoordinateKeepsThePreviousOne() throws Exception {
		byte[] routes = Files.readAllBytes(Paths.get("stubs/data/routes.txt"));
		// stop 0702 without its longitude
		byte[] stops = Files.readString(Paths.get("stubs/data/stops.txt")).replace(";;;2528370;", ";;;;").getBytes(StandardCharsets.UTF_8);
		// An array so the handler lambda sees the flag change between the two updates.
		boolean[] drop = { true };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith("stops.txt") ? stops : routes;
			// A length of 0 makes HttpServer send the body chunked, so the client learns of the
			// cut only from the broken stream.
			exchange.sendResponseHeaders(200, 0);
			// The first update gets only 300 bytes before the handler throws, which ends the
			// exchange without a complete response.
			exchange.getResponseBody().write(body, 0, drop[0] ? 300 : body.length);
			exchange.getResponseBody().flush();
			if (drop[0]) {
				throw new IOException("connection dropped");
			}
			exchange.close();
		});
		server.start();
		try {
			update(server.getAddress().getPort());
			assertTrue(ShadowToast.showedToast(app.getString(R.string.update_download_error)));
			assertFalse(ShadowToast.showedToast(app.getString(R.string.update_success)));
			TransitDatabase db = new TransitDatabase(app);
			db.open();
			// After the failed download the fresh database's counts are unchanged.
			assertEquals("8 13", first(db, "SELECT (SELECT count(*) FROM tbl_routes) || ' ' || (SELECT count(*) FROM tbl_stops)"));
			db.close();

			drop[0] = false;
			update(server.getAddress().getPort());
			assertEquals(app.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
			db.open();
			// The full download loads 15 stops, and 0702, whose longitude is empty, keeps the
			// longitude the database already had.
			assertEquals("15 25.2831 54.6712", first(db, "SELECT (SELECT count(*) FROM tbl_stops) || ' ' || round(lng, 4) || ' ' || round(lat, 4) FROM tbl_stops WHERE sid='0702'"));
			db.close();
		} finally {
			server.stop(0);
		}
	}
}
