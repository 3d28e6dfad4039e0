/*
 * Drives the fastest-route search form and its results screen. The form test reads the current
 * date and time from the buttons, picks a start stop from the filtered suggestions, sets the date
 * and time through the picker dialogs, and checks the extras sent to FastestRouteResultsActivity.
 * The other tests start the results screen directly with those extras. A reverse of "1" lists
 * trips by earliest arrival, "-1" lists them by latest departure, and the empty text shows when no
 * trip fits.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import lt.meldevan.busaivilnius.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FastestRouteTest {

	final int[] colors = RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.transport_colors);
	/**
	 * Each row's expected text ends with the route number's colour: entry 0 of transport_colors
	 * for trolleybus rows and entry 1 for bus rows.
	 */
	final String trol = "|" + colors[0], bus = "|" + colors[1];

	@Before
	public void setUp() {
		Screens.freshDatabase();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void formShowsNowSuggestsStopsAndSendsTheSearch() throws InterruptedException {
		SimpleDateFormat now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		String before = now.format(Calendar.getInstance().getTime());
		FastestRouteActivity form = Screens.start(FastestRouteActivity.class, new Intent(RuntimeEnvironment.getApplication(), FastestRouteActivity.class));
		String shown = form.dateButton.getText() + " " + form.timeButton.getText();
		// Either of two formatted times is accepted, because the minute may change between reading
		// the clock and starting the screen.
		assertTrue(shown, shown.equals(before) || shown.equals(now.format(Calendar.getInstance().getTime())));

		// Typing filters the suggestions on the filter thread; picking one fills in its name.
		form.startStop.requestFocus();
		form.startStop.setText("ausr");
		// Filtering runs off the main thread, so this polls up to 500 times, 10 ms apart, until
		// exactly one suggestion remains; typing "ausr" without accents is enough to find it.
		for (int i = 0; i < 500 && form.startStop.getAdapter().getCount() != 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		form.startStop.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		form.startStop.setListSelection(0);
		form.startStop.performCompletion();
		assertEquals("Aušros vartai", form.startStop.getText().toString());

		form.dateButton.performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is zero-based, so 2 shows as 03 on the button.
		date.updateDate(2026, 2, 9);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog's button sends its click as a message
		form.timeButton.performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("2026-03-09 07:05", form.dateButton.getText() + " " + form.timeButton.getText());

		form.finishStop.setText("Katedros aikštė");
		((Spinner) form.findViewById(R.id.fastest_route_search_type)).setSelection(1);
		form.findViewById(R.id.execute_search).performClick();
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(FastestRouteResultsActivity.class.getName(), next.getComponent().getClassName());
		Bundle e = next.getExtras();
		// `start_time` is minutes after midnight: 07:05 gives 7 * 60 + 5 = 425. `weekday` uses
		// Calendar numbering.
		assertEquals("Aušros vartai|Katedros aikštė|-1|2026-03-09|2|425", e.getString("start_stops") + "|" + e.getString("finish_stops")
				+ "|" + e.getString("reverse") + "|" + e.getString("date") + "|" + e.getInt("weekday") + "|" + e.getInt("start_time"));
	}

	/**
	 * `reverse` "1" means leave at or after `time`, and "-1" means arrive at or before it; `time`
	 * is in minutes after midnight.
	 */
	static Activity results(String from, String to, String reverse, int weekday, int time) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastestRouteResultsActivity.class)
				.putExtra("start_stops", from).putExtra("finish_stops", to).putExtra("reverse", reverse)
				.putExtra("date", "2026").putExtra("weekday", weekday).putExtra("start_time", time);
		return Screens.start(FastestRouteResultsActivity.class, intent);
	}

	/** Row i of the list as "number|destination|times|colour of the number". */
	static String row(Activity results, int i) {
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// A fresh row is built from the adapter, with no recycled view, so this works without the
		// list being laid out.
		View row = list.getAdapter().getView(i, null, list);
		TextView number = (TextView) row.findViewById(R.id.routenum);
		return number.getText() + "|" + ((TextView) row.findViewById(R.id.destination)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.time)).getText() + "|" + number.getCurrentTextColor();
	}

	static int count(Activity results) {
		return ((ListView) results.findViewById(android.R.id.list)).getAdapter().getCount();
	}

	@Test
	public void leavingAtOrAfterListsEarliestArrivalsFirst() {
		// 480 is 08:00; the first three of the 25 trips arrive at 08:06, 08:13 and 08:16.
		Activity monday = results("Stotis", "Katedros aikštė", "1", 2, 480);
		assertEquals(25, count(monday));
		assertEquals("2|Žirmūnai|08:00 – 08:06" + trol, row(monday, 0));
		assertEquals("10|Antakalnis|08:05 – 08:13" + bus, row(monday, 1));
		assertEquals("2|Kalvarijų turgus|08:10 – 08:16" + trol, row(monday, 2));
		assertFalse(Screens.words(monday).contains(monday.getString(R.string.fastest_route_not_found)));
		// The bus leaves first but arrives after the trolleybus.
		Activity early = results("Katedros aikštė", "Stotis", "1", 2, 330);
		assertEquals("2|Stotis|05:36 – 05:40" + trol, row(early, 0));
		assertEquals("10|Stotis|05:34 – 05:42" + bus, row(early, 1));
	}

	@Test
	public void arrivingAtOrBeforeListsLatestDeparturesFirstOnThatDay() {
		// Sunday (Calendar's 1) has day code 7: five trips arrive by 07:42.
		Activity sunday = results("Katedros aikštė", "Stotis", "-1", 1, 462);
		assertEquals(5, count(sunday));
		assertEquals("2|Stotis|07:36 – 07:40" + trol, row(sunday, 0));
		assertEquals("10|Stotis|07:34 – 07:42" + bus, row(sunday, 1));
		assertEquals("2|Stotis|06:16 – 06:20" + trol, row(sunday, 4));
	}

	@Test
	public void noDirectTripOrNoLaterTripShowsTheEmptyText() {
		// Antakalnis ends every route; the last trip to Katedros aikštė leaves Stotis at 23:05.
		for (Activity none : new Activity[] { results("Antakalnis", "Stotis", "1", 2, 0), results("Stotis", "Katedros aikštė", "1", 2, 1390) }) {
			assertEquals(0, count(none));
			assertTrue(Screens.words(none).contains(none.getString(R.string.fastest_route_not_found)));
		}
	}
}
