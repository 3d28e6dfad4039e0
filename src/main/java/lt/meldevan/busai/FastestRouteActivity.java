/*
 * Collects a trip search and starts FastestRouteResultsActivity with it as extras. The search is
 * made of start and finish stop names with suggestions from the stop table, a date and time chosen
 * through dialogs, and a search type from a spinner. The hour, minute, year, month and day fields
 * start at the current time and change only through the two picker listeners, which refresh the
 * button texts. The search click reads these fields; of the button texts it sends only the date.
 * One adapter and one open database serve both stop fields until onDestroy closes them.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import lt.meldevan.busaivilnius.R;

import app.actionbar.ActionBarHelper;
import app.actionbar.TransitDatabase;

public class FastestRouteActivity extends Activity {

	public final ActionBarHelper actionBarHelper = new ActionBarHelper(this);

	public AutoCompleteTextView startStop;
	public AutoCompleteTextView finishStop;
	public TransitDatabase database;
	public int hour;
	public int minute;
	public int year;
	/**
	 * Zero-based as in Calendar, so January is 0; updateDateText adds one.
	 */
	public int month;
	public int day;
	public Button dateButton;
	public Button timeButton;

	/**
	 * Pads to two digits: 7 gives "07", 12 gives "12"; the results list uses it too.
	 */
	public static String twoDigits(int n) {
		return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
	}

	public final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hour, int minute) {
			FastestRouteActivity.this.hour = hour;
			FastestRouteActivity.this.minute = minute;
			updateTimeText();
		}
	};

	public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			FastestRouteActivity.this.year = year;
			FastestRouteActivity.this.month = month;
			FastestRouteActivity.this.day = day;
			updateDateText();
		}
	};

	public void updateTimeText() {
		timeButton.setText(new StringBuilder()
			.append(twoDigits(hour)).append(":")
			.append(twoDigits(minute)));
	}

	public void updateDateText() {
		dateButton.setText(new StringBuilder()
			.append(year).append("-")
			.append(twoDigits(month + 1)).append("-")
			.append(twoDigits(day)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivity.applyLanguage(this);
		setContentView(R.layout.fastest_route);

		String title = getString(R.string.home_fastest_route);
		actionBarHelper.setupTitle(title, true);

		dateButton = (Button) findViewById(R.id.btn_date);
		timeButton = (Button) findViewById(R.id.btn_time);

		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dialog id 0 is the date picker and 1 the time picker, matching onCreateDialog.
				showDialog(0);
			}
		});

		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});

		Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		updateDateText();
		updateTimeText();

		database = new TransitDatabase(this);
		database.open();

		startStop = (AutoCompleteTextView) findViewById(R.id.start_stop);
		finishStop = (AutoCompleteTextView) findViewById(R.id.finish_stop);
		// The suggestions start with the result of an empty search.
		Cursor cursor = database.searchStops("");
		String[] columns = new String[] { "name" };
		int[] to = new int[] { R.id.text1 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.stops_row, cursor, columns, to);
		startStop.setAdapter(adapter);
		// Both fields share one adapter, so filtering in either replaces the cursor both use.
		finishStop.setAdapter(adapter);
		// A chosen suggestion fills the field with its name column, which the results screen
		// matches exactly.
		adapter.setCursorToStringConverter(new StopNameConverter());
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				// A null constraint is passed on as null.
				return database.searchStops(constraint != null ? constraint.toString() : null);
			}
		});

		Button executeSearch = (Button) findViewById(R.id.execute_search);
		executeSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GregorianCalendar date = new GregorianCalendar(year, month, day);
				// DAY_OF_WEEK counts Sunday as 1; the results screen converts it.
				int weekday = date.get(Calendar.DAY_OF_WEEK);
				Intent intent = new Intent(FastestRouteActivity.this, FastestRouteResultsActivity.class);
				Bundle extras = new Bundle();
				extras.putString("start_stops", startStop.getText().toString());
				extras.putString("finish_stops", finishStop.getText().toString());
				Spinner searchType = (Spinner) findViewById(R.id.fastest_route_search_type);
				// The item text is sent and the results screen parses it with Integer.parseInt, so
				// the items must read as integers.
				extras.putString("reverse", searchType.getSelectedItem().toString());
				extras.putString("date", dateButton.getText().toString());
				extras.putInt("weekday", weekday);
				// Minutes since midnight: 14:05 gives 845.
				extras.putInt("start_time", hour * 60 + minute);
				intent.putExtras(extras);
				startActivity(intent);
			}
		});
	}

	@Override
	public Dialog onCreateDialog(int id){
		switch (id) {
		case 0:
			// showDialog creates each dialog once per id and reuses it afterwards.
			return new DatePickerDialog(this, dateSetListener, year, month, day);
		case 1:
			// true selects a 24-hour picker, as the button shows 24-hour time.
			return new TimePickerDialog(this, timeSetListener, hour, minute, true);
		default:
			return null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The suggestions' cursor: the first one, or the last one filtering put in its place.
		((SimpleCursorAdapter) startStop.getAdapter()).getCursor().close();
		database.close();
	}
}
