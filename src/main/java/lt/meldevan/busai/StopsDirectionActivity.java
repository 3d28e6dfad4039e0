/*
 * For one stop name, lists each direction a rider can travel from it. Each row pairs a stop id
 * carrying that name with the next stop id on some route, the next stop's name, and the route
 * numbers making that hop, colored by transport type. LoadDirectionsTask finds every stop id with
 * the name and scans each route's stop string for the id that follows it. It groups route numbers
 * in a nested map, then flattens the map into a MatrixCursor. DirectionsAdapter writes both ids
 * into each row's views, so a tap can pass them to StopTimetableActivity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.meldevan.busaivilnius.R;

import app.actionbar.ActionBarHelper;
import app.actionbar.TransitDatabase;

/**
 * Activity for showing directions from a stop
 */
public class StopsDirectionActivity extends ListActivity {
    final public ActionBarHelper actionBar = new ActionBarHelper(this);
    public Cursor cursor;     // Cursor with stop directions
    public TransitDatabase db; // Database object
    public AsyncTask<Void, Void, Void> loadTask; // background cursor loader
    /**
     * Set in onCreate before the task starts; doInBackground reads it on its worker thread.
     */
    public String stopName;

    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeActivity.applyLanguage(this);
        setContentView(R.layout.actionbar_listview);
        db = new TransitDatabase(this);
        db.open();
        // The screen must be started with the "stopName" extra that StopsActivity.onListItemClick
        // puts. Without any extras, getExtras returns null.
        stopName = getIntent().getExtras().getString("stopName"); //getting stop name from previous activity
        actionBar.setupTitle(stopName, true);
        // Started last, because doInBackground uses both db and stopName.
        loadTask = new LoadDirectionsTask().execute();
    }

    public final void onDestroy() {
        super.onDestroy();
        if(loadTask!=null) loadTask.cancel(true);
        db.close();
    }

    public final void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        // These ids come back from the row views that bindView filled from the "sid" and
        // "next_stop_id" columns.
        final String currentStopID = (String) ((TextView)v.findViewById(R.id.stop_id)).getText();
        final String nextStopID = (String) ((TextView)v.findViewById(R.id.nextstop_id)).getText();
        final Bundle bundle = new Bundle();
        bundle.putString("stopId" , currentStopID);
        bundle.putString("nextStopId" , nextStopID);
        final Intent i = new Intent(this, StopTimetableActivity.class);
        i.putExtras(bundle);
        startActivity(i);
    }

    public final class LoadDirectionsTask extends AsyncTask<Void, Void, Void> {
        public final Void doInBackground(Void... voids) {
            // CursorAdapter requires an "_id" column, so each built row gets one.
            final String[] columns = new String[] { "_id", "sid", "next_stop_id", "next_stop_name", "routes" };
            final MatrixCursor directions = new MatrixCursor(columns);
            // stop id -> next stop id -> transport type -> route numbers
            final HashMap<String, HashMap<String, HashMap<Integer, LinkedHashSet<String>>>> routesByStop = new HashMap<>();
            // Several stop rows can share one name; each sid found gets its own pass over the
            // routes.
            final Cursor stopsCursor = db.database.query("tbl_stops", new String[] { "_id", "sid" }, "name = ?",
                    new String[] { stopName }, null, null, null);
            stopsCursor.moveToFirst();
            do {
                final String stopId = stopsCursor.getString(stopsCursor.getColumnIndex("sid"));
                final Cursor routesCursor = db.database.query("tbl_routes",
                        new String[] { "_id", "routenum", "transport", "routestops" },
                        "routestops LIKE '%;" + stopId + ";%'", null, null, null, null);
                routesCursor.moveToFirst();
                do {
                    // The do-while body runs once even when the query returns no rows; this count
                    // check keeps that pass from reading an empty cursor.
                    if (routesCursor.getCount() >= 1) {
                        // the stop following this one on the route
                        final Matcher matcher = Pattern.compile("(?:;" + stopId + ";)(.*?);")
                                .matcher(routesCursor.getString(routesCursor.getColumnIndex("routestops")));
                        final String nextStopId;
                        if (matcher.find()) {
                            nextStopId = matcher.group(1);
                        } else {
                            nextStopId = "";
                        }
                        if (nextStopId != "") {
                            final Integer transport = routesCursor.getInt(routesCursor.getColumnIndex("transport"));
                            final String routeNum = routesCursor.getString(routesCursor.getColumnIndex("routenum"));
                            // Missing map levels are created on demand. The innermost
                            // LinkedHashSet keeps route numbers in first-seen order and drops a
                            // route counted twice.
                            if (!routesByStop.containsKey(stopId)) {
                                routesByStop.put(stopId, new HashMap<>());
                            }
                            if (!routesByStop.get(stopId).containsKey(nextStopId)) {
                                routesByStop.get(stopId).put(nextStopId, new HashMap<>());
                            }
                            if (!routesByStop.get(stopId).get(nextStopId).containsKey(transport)) {
                                routesByStop.get(stopId).get(nextStopId).put(transport, new LinkedHashSet<>());
                            }
                            routesByStop.get(stopId).get(nextStopId).get(transport).add(routeNum);
                        }
                    }
                } while (routesCursor.moveToNext());
                routesCursor.close();
            } while (stopsCursor.moveToNext());
            stopsCursor.close();
            // Gives each row a distinct "_id": 0, 1, 2 and so on.
            int rowId = 0;
            // HashMap iteration order is unspecified, so rows come out in no sorted order.
            for (Map.Entry<String, HashMap<String, HashMap<Integer, LinkedHashSet<String>>>> stopEntry : routesByStop.entrySet()) {
                final String stopId = stopEntry.getKey();
                for (Map.Entry<String, HashMap<Integer, LinkedHashSet<String>>> nextStopEntry : stopEntry.getValue().entrySet()) {
                    final String nextStopId = nextStopEntry.getKey();
                    String routes = "";
                    for (Map.Entry<Integer, LinkedHashSet<String>> transportEntry : nextStopEntry.getValue().entrySet()) {
                        final int transport = transportEntry.getKey();
                        // The transport value indexes db.transportColors. Each transport type adds
                        // one colored span; routes 3 and 7 of one type give " <font color=...>3 7
                        // </font>", appended to the spans built so far.
                        String html = routes + " <font color=\"" + db.transportColors[transport] + "\">";
                        final Iterator<String> iterator = transportEntry.getValue().iterator();
                        while (iterator.hasNext()) {
                            html = html + iterator.next() + " ";
                        }
                        routes = html + "</font>";
                    }
                    // Looks up the next stop's display name by its sid and uses the first matching
                    // row.
                    final Cursor nameCursor = db.database.query("tbl_stops", new String[] { "_id", "name" }, "sid = ?",
                            new String[] { nextStopId }, null, null, null);
                    nameCursor.moveToFirst();
                    final String nextStopName = nameCursor.getString(nameCursor.getColumnIndex("name"));
                    directions.newRow().add(Integer.valueOf(rowId)).add(stopId).add(nextStopId).add(nextStopName).add(routes);
                    nameCursor.close();
                    rowId++;
                }
            }
            // Published through the field; onPostExecute reads it on the UI thread after this
            // method returns.
            cursor = directions;
            return null;
        }
        public final void onPostExecute(Void v) {
            startManagingCursor(cursor);
            setListAdapter(new DirectionsAdapter(StopsDirectionActivity.this, cursor));
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            final TextView empty = (TextView)findViewById(R.id.emptyText);
            // This text fits the case where no route continues past any stop with this name, which
            // leaves the cursor empty.
            empty.setText(R.string.last_stop);
            empty.setPadding(8, 8, 8, 8);
            empty.setVisibility(View.VISIBLE);
        }
        public final void onPreExecute() { }
    }

    /**
     * Subclass of CursorAdapter for populating the stopsdirection list
     */
    public static final class DirectionsAdapter extends CursorAdapter {
        public DirectionsAdapter(StopsDirectionActivity activity, Cursor c) { super(activity, c); }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            final TextView stop_id = (TextView)view.findViewById(R.id.stop_id);
            final TextView nextstop_id = (TextView)view.findViewById(R.id.nextstop_id);
            final TextView nextStopName = (TextView)view.findViewById(R.id.nextstop);
            final TextView routeNumbers = (TextView)view.findViewById(R.id.routenums);

            stop_id.setText(cursor.getString(cursor.getColumnIndexOrThrow("sid")));
            nextstop_id.setText(cursor.getString(cursor.getColumnIndexOrThrow("next_stop_id")));
            nextStopName.setText(context.getString(R.string.stop_to) + " " + cursor.getString(cursor.getColumnIndexOrThrow("next_stop_name")));
            // Html.fromHtml turns the font spans built in doInBackground into styled text, so each
            // transport group shows in its color.
            routeNumbers.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("routes"))));
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Passing parent with false applies the parent's layout parameters without attaching
            // the view; the list attaches it itself.
            final View view = inflater.inflate(R.layout.stopsdirection_row, parent, false);
            bindView(view, context, cursor);
            return view;
        }
    };
}
