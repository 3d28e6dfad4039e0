package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.actionbar.TransitDatabase;
import lt.meldevan.busaivilnius.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

	static final TimeZone ZONE = TimeZone.getDefault();

	@Before
	public void setUp() {
		Screens.freshDatabase();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
		TimeZone.setDefault(ZONE);
	}

	/**
	 * Picks a whole-hour time zone in which the real clock (read by the next departures) shows the given hour, sets
	 * the fake clock (read by the today tab) to that hour of the given day of June 2026 (13 is a Saturday) there,
	 * and opens the timetable.
	 */
	static TimetableActivity open(int hour, int day, int transport, String num, String type, int routeId, String stop) {
		int off = Math.floorMod(hour - (int) (System.currentTimeMillis() / 3600000 % 24) + 12, 24) - 12;
		String zone = "Etc/GMT" + (off > 0 ? "-" : "+") + Math.abs(off);
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		SystemClock.setCurrentTimeMillis(LocalDateTime.of(2026, 6, day, hour, 0).atZone(ZoneId.of(zone)).toInstant().toEpochMilli());
		return Screens.start(TimetableActivity.class, intent(transport, num, type, routeId, stop));
	}

	/** The intent a route stops screen sends for its first stop. */
	static Intent intent(int transport, String num, String type, int routeId, String stop) {
		return new Intent(RuntimeEnvironment.getApplication(), TimetableActivity.class).putExtra("transportType", transport)
				.putExtra("routeNum", num).putExtra("routeType", type).putExtra("routeID", routeId).putExtra("stopOffset", 0).putExtra("stopID", stop);
	}

	/** Each day's tab: its title, then one "hour:minutes" line a row, spans written as [colour] before the minute. */
	static String tabs(TimetableActivity a) {
		StringBuilder s = new StringBuilder();
		for (int p = 0; p < a.pager.getAdapter().getCount(); p++) {
			s.append('#').append(a.pager.getAdapter().getPageTitle(p)).append('\n');
			View page = (View) a.pager.getAdapter().instantiateItem(new ViewPager(a), p);
			ListAdapter rows = ((ListView) page.findViewById(R.id.listView)).getAdapter();
			int last = -1;
			String[] next = {"", ""};
			Calendar c = Calendar.getInstance();
			int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
			for (int i = 0; i < rows.getCount(); i++) {
				View row = rows.getView(i, null, null);
				String hour = ((TextView) row.findViewById(R.id.hour)).getText().toString();
				CharSequence m = ((TextView) row.findViewById(R.id.minutes)).getText();
				s.append(hour).append(':').append(marked(m)).append('\n');
				for (String min : m.toString().trim().split(" ")) {
					int t = Integer.parseInt(hour) * 60 + Integer.parseInt(min);
					assertTrue("time order at " + hour + ":" + min, t > last);
					last = t;
					for (int d = 0; d < 2; d++) {
						if (t > now - d && next[d].split(":").length < 3) {
							next[d] += String.format(" %02d:%02d", t / 60, t % 60);
						}
					}
				}
			}
			String shown = ((TextView) page.findViewById(R.id.textView)).getText().toString().replaceAll("\\s+", " ").trim();
			// the screen read the clock up to a minute earlier
			for (int d = 0; d < 2; d++) {
				next[d] = next[d].isEmpty() ? "No departures today" : "Next departure:" + next[d];
			}
			assertTrue(shown, shown.equals(next[0]) || shown.equals(next[1]));
			s.append(shown.startsWith("No") ? "=none\n" : "=next\n");
		}
		return s.toString();
	}

	@Test
	public void dayTabsWithTodaySelectedOrderedStyledMinutesNextDeparturesAndStar() {
		TimetableActivity a = open(12, 13, 0, "2", "a-b", 1, "0701");
		String tabs = tabs(a);
		assertEquals(1, a.pager.getCurrentItem());
		assertTrue(tabs, tabs.startsWith("#Workdays\n5: [aaffd700]00 20 40\n6: 00 20 40\n7: 00 [ff888888]10 20 [ff888888]30 40 [ff888888]50\n"));
		assertTrue(tabs, tabs.contains("\n12: [aa00d700]00 20 40\n") && tabs.contains("\n22: 00 20 [aaffd700]40\n=next\n#Saturday\n5: 30\n6: 00 30\n"));
		assertTrue(tabs, tabs.contains("\n#Sunday\n6: 00 40\n7: 20\n") && tabs.endsWith("\n22: 00 40\n=next\n"));

		a = open(23, 14, 1, "10(iki 2026-12-31)", "a-b", 6, "0701");
		tabs = tabs(a);
		assertEquals(1, a.pager.getCurrentItem());
		assertTrue(tabs, tabs.startsWith("#Workdays\n4: [ffff0000]50\n5: 05 35\n"));
		assertTrue(tabs, tabs.contains("\n22: 05 35\n23: [ffff0000]05\n=") && tabs.contains("\n#Weekend\n6: 05\n"));
		assertTrue(tabs, tabs.endsWith("\n22: 05\n=none\n"));
		tap(a, R.string.home_favorites);
		assertEquals("1 1;10(iki 2026-12-31);a-b;6;0;0701\n", favorites(a.database));
	}

	/** The text with a [colour] before each character that starts a colour span. */
	static String marked(CharSequence m) {
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < m.length(); k++) {
			for (Object o : m instanceof Spanned ? ((Spanned) m).getSpans(k, k, CharacterStyle.class) : new Object[0]) {
				if (((Spanned) m).getSpanStart(o) == k) {
					s.append('[').append(Integer.toHexString(o instanceof ForegroundColorSpan
							? ((ForegroundColorSpan) o).getForegroundColor() : ((BackgroundColorSpan) o).getBackgroundColor())).append(']');
				}
			}
			s.append(m.charAt(k));
		}
		return s.toString();
	}

	/** Taps the action-bar button described by desc. */
	static void tap(Activity a, int desc) {
		ArrayList<View> found = new ArrayList<View>();
		a.findViewById(R.id.actionbar_compat).findViewsWithText(found, a.getString(desc), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	/** The favourites as "cat uri" lines. */
	static String favorites(TransitDatabase db) {
		Cursor c = db.database.rawQuery("SELECT cat || ' ' || uri FROM tbl_favorites ORDER BY _id", null);
		String s = "";
		while (c.moveToNext()) {
			s += c.getString(0) + "\n";
		}
		c.close();
		return s;
	}
}
