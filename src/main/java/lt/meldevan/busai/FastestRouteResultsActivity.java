/*
 * Lists up to 25 trips between two named stops on one weekday, sorted by arrival or by departure.
 * onCreate resolves each stop name to its sids and scans every route's stop list for the start
 * followed later by the finish. For each such route it reads the departure and arrival at those
 * positions from the parsed timetable and keeps the trips on the chosen side of the start time.
 * The kept trips are sorted and written to a MatrixCursor shown by the list, with the route number
 * coloured by transport type.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.actionbar.ActionBarHelper;
import app.actionbar.QueryState;
import app.actionbar.RouteData;
import app.actionbar.RouteSequencer;
import app.actionbar.TransitDatabase;

import lt.meldevan.busaivilnius.R;

public class FastestRouteResultsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QueryState queryState = new QueryState();
		Bundle extras = getIntent().getExtras();
		// The spinner text from the search screen: 1 keeps trips leaving at or after the start
		// time, and any other value keeps trips arriving at or before it.
		queryState.direction = Integer.parseInt(extras.getString("reverse"));
		new RouteSequencer(queryState);

		HomeActivity.applyLanguage(this);
		setContentView(R.layout.actionbar_listview);
		ActionBarHelper actionBar = new ActionBarHelper(this);
		actionBar.setupTitle(getString(R.string.home_fastest_route), true);
		actionBar.setSubtitle(extras.getString("start_stops") + " – " + extras.getString("finish_stops"));

		final int direction = queryState.direction;
		final int startTime = extras.getInt("start_time");
		// Calendar counts Sunday as 1; day codes count Monday as 1 and Sunday as 7.
		int weekday = extras.getInt("weekday");
		// For example Sunday 1 becomes 7, and Monday 2 becomes 1.
		String wd = String.valueOf(weekday == 1 ? 7 : weekday - 1);
		TransitDatabase database = new TransitDatabase(this);
		database.open();
		// Each trip: departure, arrival, index into routes.
		ArrayList<int[]> trips = new ArrayList<int[]>();
		// Each route: transport, routenum, destination.
		ArrayList<String[]> routes = new ArrayList<String[]>();
		// The sids of the stops with each name, looked up once.
		ArrayList<String> startIds = stopIds(database, extras.getString("start_stops"));
		ArrayList<String> finishIds = stopIds(database, extras.getString("finish_stops"));
		Cursor c = database.database.query("tbl_routes", new String[] { "_id", "routenum", "transport", "routestops", "times" },
				null, null, null, null, "_id");
		while (c.moveToNext()) {
			String routeStops = c.getString(c.getColumnIndex("routestops"));
			// Stops are stored as ";a;b;", so dropping the leading ";" and splitting gives a and
			// b; split drops the trailing empty field.
			String[] stops = routeStops.substring(1).split(";");
			// The first place the start stop appears, then the first place after it the finish
			// stop appears.
			int from = 0;
			while (from < stops.length && !startIds.contains(stops[from])) from++;
			int to = from + 1;
			while (to < stops.length && !finishIds.contains(stops[to])) to++;
			// A missing start leaves from at the end and to past it, so such a route is skipped,
			// as is one with no finish after the start.
			if (to >= stops.length) continue;
			RouteData data = new RouteData(c.getString(c.getColumnIndex("times")), from, this);
			RouteData.ParsedTimes times = data.timetable;
			int tripCount = times.dayCodes.size();
			for (int trip = 0; trip < tripCount; trip++) {
				// A trip runs that day only if its day code contains the day digit, so 12345
				// matches Wednesday as 3.
				if (String.valueOf(times.dayCodes.get(trip)).indexOf(wd) < 0) continue;
				// Times are laid out stop by stop with tripCount values each, so trip t at stop s
				// is at tripCount*s + t: with 4 trips, trip 2 at stop 3 is index 14.
				int departure = (Integer) times.times.get(tripCount * from + trip);
				int arrival = (Integer) times.times.get(tripCount * to + trip);
				if (direction == 1 ? departure >= startTime : arrival <= startTime)
					trips.add(new int[] { departure, arrival, routes.size() });
			}
			// Added after its trips, so their stored index routes.size() points at this entry; the
			// destination is the name of the route's last stop.
			routes.add(new String[] { c.getString(c.getColumnIndex("transport")), c.getString(c.getColumnIndex("routenum")),
					database.getStopName(stops[stops.length - 1]) });
		}
		c.close();
		database.close();

		// Earliest arrival first, or with -1 the latest departure first.
		Collections.sort(trips, new Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				return direction == 1 ? Integer.compare(a[1], b[1]) : Integer.compare(b[0], a[0]);
			}
		});
		MatrixCursor rows = new MatrixCursor(new String[] { "_id", "transport", "routenum", "destination", "time" });
		for (int i = 0; i < trips.size() && i < 25; i++) {
			int[] trip = trips.get(i);
			String[] route = routes.get(trip[2]);
			// The route number is cut at the first parenthesis, so "3G(x)" shows 3G; hours wrap
			// with % 24, so 1500 minutes shows 01:00.
			rows.newRow().add(i).add(route[0]).add(route[1].split("[\\(\\)]")[0]).add(route[2])
					.add(FastestRouteActivity.twoDigits(trip[0] / 60 % 24) + ":" + FastestRouteActivity.twoDigits(trip[0] % 60) + " – "
							+ FastestRouteActivity.twoDigits(trip[1] / 60 % 24) + ":" + FastestRouteActivity.twoDigits(trip[1] % 60));
		}
		final int[] colors = getResources().getIntArray(R.array.transport_colors);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.stoptimetable_row, rows,
				new String[] { "routenum", "destination", "time" }, new int[] { R.id.routenum, R.id.destination, R.id.time });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int column) {
				if (view.getId() == R.id.routenum)
					((TextView) view).setTextColor(colors[cursor.getInt(cursor.getColumnIndex("transport"))]);
				return false;
			}
		});
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setEmptyView(findViewById(android.R.id.empty));
		list.setAdapter(adapter);
		// The empty text is set in every case; the list shows it only when the cursor has no rows.
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		TextView empty = (TextView) findViewById(R.id.emptyText);
		empty.setText(R.string.fastest_route_not_found);
		empty.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns every sid whose name equals the given one exactly; an unmatched name gives an empty
	 * list, so no route matches.
	 */
	public static ArrayList<String> stopIds(TransitDatabase database, String name) {
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = database.database.query("tbl_stops", new String[] { "sid" }, "name=?", new String[] { name }, null, null, null);
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}
}
