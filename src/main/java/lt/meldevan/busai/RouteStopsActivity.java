/*
 * Lists the stops of one route variant in route order and lets the user open a stop's timetable or
 * the route map. The caller supplies transportType, routeNum, routeID and routeType as extras. The
 * database stays open from onCreate to onDestroy because the background LoadStopsTask reads from
 * it. That task builds an in-memory cursor of stops, which onPostExecute binds to the list on the
 * UI thread. A tapped stop's id and index are passed on with the same route extras.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.actionbar.ActionBarHelper;
import app.actionbar.TransitDatabase;

import lt.meldevan.busaivilnius.R;

public class RouteStopsActivity extends ListActivity {

	public TransitDatabase database;
	public AsyncTask<Void, Void, Void> loadTask;
	public Cursor stopsCursor;
	public int transportType, routeId;
	public String routeNum, routeType;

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
		// The extras must be present. transportType indexes the transport_list_single array, so it
		// has to fall within that array's length.
		transportType = extras.getInt("transportType");
		routeNum = extras.getString("routeNum");
		routeId = extras.getInt("routeID");
		routeType = extras.getString("routeType");

		final String[] transport_type_names = getResources().getStringArray(
				R.array.transport_list_single);
		actionBar.setupTitle(routeNum + " " + transport_type_names[transportType], true);
		actionBar.setSubtitle(database.getRouteName(routeId));
		actionBar.addActionButton(R.drawable.ic_title_maps, R.string.home_map, new View.OnClickListener() {
			public void onClick(View v) {
				// Display map
				Bundle bundle = new Bundle();
				bundle.putInt("routeID", routeId);
				Intent mapActivity = new Intent(
						getApplicationContext(),
						CityMapActivity.class);
				mapActivity.putExtras(bundle);
				RouteStopsActivity.this.startActivity(mapActivity);
			}
		});

		// Starts only after the database is open, because doInBackground queries it directly.
		loadTask = new LoadStopsTask().execute();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The task is cancelled before the database it reads from is closed.
		if (loadTask != null)
			loadTask.cancel(true);
		database.close();
	}

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Get Id
		TextView t = (TextView) v.findViewById(R.id.stop_id);
		// The stop id is taken from the row's TextView, which the adapter bound to the "sid"
		// column.
		String stopIdStr = (String) t.getText();

		Bundle bundle = new Bundle();
		bundle.putInt("transportType", transportType);
		bundle.putString("routeNum", routeNum);
		bundle.putInt("routeID", routeId);
		// The list item id is the MatrixCursor "_id", which is the stop's 0-based position in the
		// route. Stop number 3 on the route therefore gives stopOffset 2.
		bundle.putInt("stopOffset", (int) id);
		bundle.putString("stopID", stopIdStr);
		bundle.putString("routeType", routeType);

		Intent timetableActivity = new Intent(this, TimetableActivity.class);
		timetableActivity.putExtras(bundle);
		this.startActivity(timetableActivity);
	}

	public final class LoadStopsTask extends AsyncTask<Void, Void, Void> {

		@Override
		public final void onPreExecute() {
		}

		@Override
		public final Void doInBackground(Void... arg0) {

			// routeId is an int, so the concatenation yields a plain numeric literal. The route
			// row is assumed to exist, since the moveToFirst result is not checked.
			Cursor c = database.database.rawQuery("SELECT _id, routestops FROM tbl_routes WHERE _id=" + routeId, null);
			c.moveToFirst();

			// Find routestops
			String r = c.getString(c.getColumnIndex("routestops"));
			// routestops is stored with a leading ";". For example, ";12;34;" becomes "12;34;",
			// and split then drops the trailing empty string to give ["12","34"].
			r = r.substring(1, r.length()); // Remove first ";" char
			c.close();

			String[] routes = r.split(";");

			MatrixCursor stopsMatrix = new MatrixCursor(new String[] { "_id",
					"sid", "name" });

			// Runs one lookup per stop. Each row's _id is the loop index, so list order and
			// stopOffset follow route order even if the same sid appears twice.
			for (int i = 0; i < routes.length; i++) {
				// Get stopname
				c = database.database.rawQuery("SELECT _id, sid, name FROM tbl_stops WHERE sid=?",
						new String[] { routes[i] });
				c.moveToFirst();
				String stopname = c.getString(c.getColumnIndex("name"));
				c.close();
				stopsMatrix.newRow().add(Integer.valueOf(i)).add(routes[i])
						.add(stopname);
			}
			// Written on the worker thread and read in onPostExecute, which AsyncTask runs on the
			// UI thread after doInBackground returns.
			stopsCursor = stopsMatrix;

			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			// Ties the cursor's lifecycle to this activity. Once the adapter is set, the progress
			// indicator is replaced by the empty text.
			startManagingCursor(stopsCursor);

			String[] columns = new String[] { "name", "sid" };
			int[] to = new int[] { R.id.stopname, R.id.stop_id };
			RouteStopsActivity.this.setListAdapter(new SimpleCursorAdapter(
					RouteStopsActivity.this, R.layout.routestop_row, stopsCursor, columns, to));
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			findViewById(R.id.emptyText).setVisibility(View.VISIBLE);

		}

	}
}
