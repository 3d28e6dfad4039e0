/*
 * Shows today's upcoming departures from one stop toward the next stop named in the extras.
 * LoadTimetableTask finds each route whose stop list has the two stops next to each other. It
 * parses that route's times at the stop with RouteData, keeps today's times from the current
 * minute on, sorts them and keeps at most 25 as HH:MM rows in a MatrixCursor. TimetableAdapter
 * shows each row with a transport colour and an optional validity note. The database stays open
 * until onDestroy because the task and the favourite button use it.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import app.actionbar.ActionBarHelper;
import app.actionbar.AscendingOrderComparator;
import app.actionbar.RouteData;
import app.actionbar.TransitDatabase;

import lt.meldevan.busaivilnius.R;

public class StopTimetableActivity extends ListActivity {

	public TransitDatabase database;
	public AsyncTask<Void, Void, Void> loadTask;
	public Cursor timetableCursor;
	public String stopId;
	public String nextStopId;

	public final ActionBarHelper actionBar = new ActionBarHelper(this);

	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HomeActivity.applyLanguage(this);

		setContentView(R.layout.actionbar_listview);
		getListView().setFastScrollEnabled(true);

		// database
		database = new TransitDatabase(this);
		database.open();

		Bundle extras = getIntent().getExtras();
		stopId = extras.getString("stopId");
		nextStopId = extras.getString("nextStopId");

		actionBar.setupTitle(database.getStopName(stopId), true);
		actionBar.setSubtitle(getString(R.string.stop_to) + " " + database.getStopName(nextStopId));

		// action buttons
		actionBar.addActionButton(R.drawable.ic_title_maps, R.string.home_map, new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("stopID", stopId);

				Intent mapActivity = new Intent(StopTimetableActivity.this, CityMapActivity.class);
				mapActivity.putExtras(bundle);
				StopTimetableActivity.this.startActivity(mapActivity);
			}
		});
		
		// The favourite is stored with kind 2 and a key joining both stop ids, for example
		// "101;102".
		actionBar.addFavoriteButton(database, 2, stopId + ";" + nextStopId);

		loadTask = new LoadTimetableTask().execute();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (loadTask != null)
			loadTask.cancel(true);
		database.close();
	}

	public final class LoadTimetableTask extends AsyncTask<Void, Void, Void> {

		@Override
		public final void onPreExecute() {
		}

		@Override
		public final Void doInBackground(Void... arg0) {

			// Get all routes that:
			// - pass stopId and nextStopId
			Cursor c = database.database.query(
					"tbl_routes",
					new String[] { "_id", "routenum", "transport", "routestops", "times" },
					"routestops LIKE ?", new String[] { "%;" + stopId + ";" + nextStopId + ";%" }, null, null, null);

			Time time = new Time();
			time.setToNow();
			// Minutes since midnight, for example 14:35 gives 14 * 60 + 35 = 875.
			final int curTime = time.hour * 60 + time.minute;

			// Weekday selector. 1=monday, 7=sunday
			int wd = time.weekDay == 0 ? 7 : time.weekDay;

			MatrixCursor timeMatrix = new MatrixCursor(new String[] {
					"_id", "transport", "routenum", "destination", "time" });

			// Trip: dep time, route index
			ArrayList<RouteData.Departure> departures = new ArrayList<RouteData.Departure>();
			// Route: transport, routenum, dest
			ArrayList<String[]> routes = new ArrayList<String[]>();

			int routeIndex = 0;
			// No route may serve the pair, and then the list stays empty.
			if (c.moveToFirst()) do {
				String routeStops = c.getString(c.getColumnIndex("routestops"));

				// Prepare route
				routeStops = routeStops.substring(1, routeStops.length()); // Remove first ";" char
				String[] routeStopsTimes = routeStops.split(";");

				// Check required stop
				int rsNum = 0;
				// rsNum ends at the index of the first occurrence of stopId, or at the array
				// length when it is absent, in which case the route is skipped.
				while (rsNum < routeStopsTimes.length) {
					if (routeStopsTimes[rsNum].contentEquals(stopId))
						break;
					rsNum++;
				}

				if (rsNum < routeStopsTimes.length) {
					RouteData data = new RouteData(c.getString(c.getColumnIndex("times")),
							rsNum, database.context);
					// Get departures for today
					RouteData.ParsedTimes times = data.timetable;
					// times.times is stored stop by stop, with one entry for each day group at
					// each stop, so this stop's block starts at dayCodes.size() * stopIndex.
					int blockStart = times.dayCodes.size() * data.stopIndex;

					int fromIndex = -1;
					int toIndex = -1;
					for (int i = 0; i < times.dayCodes.size(); i++) {
						// A day group counts as today when its digit string contains wd. The loop
						// below runs from the first match to the last one and skips any group in
						// between that does not match.
						if (String.valueOf(times.dayCodes.get(i)).indexOf("" + wd) >= 0) {
							if (fromIndex < 0) fromIndex = i;
							toIndex = i;
						}
					}
					if (fromIndex >= 0 && toIndex >= 0)
						for (int i = fromIndex; i <= toIndex; i++) {
							Integer time_i = (Integer) times.times.get(blockStart + i);
							// Times earlier than the current minute are dropped, while a departure
							// in the current minute is kept.
							if (time_i >= curTime && String.valueOf(times.dayCodes.get(i)).indexOf("" + wd) >= 0)
								departures.add(new RouteData.Departure(time_i.intValue(), routeIndex));
						}

					// Add route name
					final String[] curRoute = {
							c.getString(c.getColumnIndex("transport")),
							c.getString(c.getColumnIndex("routenum")),
							database.getStopName(routeStopsTimes[routeStopsTimes.length - 1])
					};
					// Departures point to this list by routeIndex, so it must only grow for routes
					// that were actually used.
					routes.add(routeIndex++, curRoute);
				}
			} while (c.moveToNext());
			c.close();

			// Sort departures
			Collections.sort(departures, new AscendingOrderComparator());

			// Add to matrixCursor
			for (int i = 0; i < departures.size(); i++) {
				// Break if too many
				if (i > 24) break;

				final RouteData.Departure dep = departures.get(i);
				final String[] route = routes.get(dep.routeIndex);

				// The hour wraps past midnight. For example, 1510 minutes gives 1510 / 60 = 25 and
				// 25 % 24 = 1, with 1510 % 60 = 10, so the row reads "01:10".
				final int h_num = dep.time / 60 % 24;
				final int min_num = dep.time % 60;
				final String hour = (h_num < 10 ? "0" : "") + h_num;
				final String minutes = (min_num < 10 ? "0" : "") + min_num;

				timeMatrix.newRow().add(Integer.valueOf(i))
				.add(route[0]).add(route[1]).add(route[2])
				.add(hour + ":" + minutes);
			}
			timetableCursor = timeMatrix;

			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			startManagingCursor(timetableCursor);
			setListAdapter(new TimetableAdapter(StopTimetableActivity.this, timetableCursor));

			findViewById(R.id.progressBar).setVisibility(View.GONE);
			TextView emptyView = ((TextView) findViewById(R.id.emptyText));
			// Sets the message shown when no departure remains today.
			emptyView.setText(R.string.no_departures_today);
			emptyView.setPadding(8, 8, 8, 8);
			emptyView.setVisibility(View.VISIBLE);
		}

	}

	public static final class TimetableAdapter extends CursorAdapter {
		public final int[] transportColors;
		public final String validText;

		public TimetableAdapter(StopTimetableActivity activity, Cursor cursor) {
			super(activity, cursor);
			// The "transport" value of each row indexes this colour array, so it must fall within
			// the array's length.
			transportColors = activity.getResources().getIntArray(R.array.transport_colors);
			validText = activity.getResources().getString(R.string.valid);
		}

		@Override
		public final void bindView(View row, Context context, Cursor cursor) {
			TextView routenum = (TextView) row.findViewById(R.id.routenum);
			TextView destination = (TextView) row.findViewById(R.id.destination);
			TextView times = (TextView) row.findViewById(android.support.v4.R.id.time);

			// Get row data
			String routeNum = cursor.getString(cursor.getColumnIndexOrThrow("routenum"));
			String routeDest = cursor.getString(cursor.getColumnIndexOrThrow("destination"));
			String timesStr = cursor.getString(cursor.getColumnIndexOrThrow("time"));
			int transport = cursor.getInt(cursor.getColumnIndexOrThrow("transport"));

			// Interval
			String[] interval = routeNum.split("[\\(\\)]");
			routenum.setText(interval[0]);
			if (interval.length > 1)
				destination.setText(Html.fromHtml(routeDest + "<br /><font color='#ff0000'>* " + validText + " " + interval[1] + "</font>"));
			else
				destination.setText(routeDest);
			times.setText(timesStr);

			// Text color
			routenum.setTextColor(transportColors[transport]);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inf = LayoutInflater.from(context);
			View row = inf.inflate(R.layout.stoptimetable_row, parent, false);
			// Fills the row as soon as it is inflated; CursorAdapter also calls bindView on the
			// returned row.
			bindView(row, context, cursor);
			return row;
		}
	}
}
