/*
 * Shows the variants of one route number, such as directions or branches, and opens the stop list
 * for the chosen one. The background LoadRoutesTask selects tbl_routes rows for the given
 * transport and number with a non-zero routetag, ordered by _id. RouteTypeAdapter then draws a
 * heading wherever routetag differs from the row before, and caches that decision per position.
 * The action bar also gets a favourite button keyed by transport type and route number.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.actionbar.ActionBarHelper;
import app.actionbar.TransitDatabase;

import lt.meldevan.busaivilnius.R;

public class RouteTypeActivity extends ListActivity {

	public TransitDatabase database;
	public AsyncTask<Void, Void, Void> loadTask;
	public Cursor routesCursor;
	public int transportType;
	public String routeNum;

	public final ActionBarHelper actionBar = new ActionBarHelper(this);

	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HomeActivity.applyLanguage(this);

		setContentView(R.layout.actionbar_listview);

		// database
		database = new TransitDatabase(this);
		database.open();

		Bundle extras = getIntent().getExtras();
		transportType = extras.getInt("transportType");
		routeNum = extras.getString("routeNum");

		final String[] transport_type_names = getResources().getStringArray(R.array.transport_list_single);
		actionBar.setupTitle(routeNum + " " + transport_type_names[transportType], true);
		// The favourite is stored with kind 0 and a key such as "1;10" for transportType 1 and
		// route "10".
		actionBar.addFavoriteButton(database, 0, transportType + ";" + routeNum);

		loadTask = new LoadRoutesTask().execute();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		loadTask.cancel(true);
		database.close();
	}

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Find route id and type
		TextView t = (TextView) v.findViewById(R.id.routetype);
		// CursorAdapter uses the cursor's "_id" column as the item id, so routeID here is the
		// tbl_routes row id.
		int routeid = (int) id;
		// The routetype text shown in the row is forwarded as the route type label.
		String routetype_name = (String) t.getText();

		Bundle bundle = new Bundle();
		bundle.putInt("transportType", transportType);
		bundle.putString("routeNum", routeNum);
		bundle.putInt("routeID", routeid);
		bundle.putString("routeType", routetype_name);

		Intent routestopsActivity = new Intent(this, RouteStopsActivity.class);
		routestopsActivity.putExtras(bundle);
		this.startActivity(routestopsActivity);
	}

	public final class LoadRoutesTask extends AsyncTask<Void, Void, Void> {

		@Override
		public final void onPreExecute() {
		}

		@Override
		public final Void doInBackground(Void... arg0) {

			// Query
			routesCursor = database.database
					.query("tbl_routes", 
					new String[] { "_id", "routetype", "routename", "routetag" },
					"transport=? AND routenum=? AND routetag<>0",
					new String[] { transportType + "", routeNum },
					null, null, "_id ASC");

			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			startManagingCursor(routesCursor);
			setListAdapter(new RouteTypeAdapter(RouteTypeActivity.this, routesCursor));

			findViewById(R.id.progressBar).setVisibility(View.GONE);
			findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Caches one row's views so bindView skips findViewById. It also reuses a char buffer for the
	 * route name, so binding allocates no String.
	 */
	public static final class RouteTypeViewHolder {
		public TextView routeNameView, routeTypeView, separatorView;
		public final CharArrayBuffer routeNameBuffer = new CharArrayBuffer(128);
		public int routeTag;
	}

	public static final class RouteTypeAdapter extends CursorAdapter {
		/**
		 * Holds one entry per cursor row. It is sized when the adapter is built and again in
		 * changeCursor, so positions always index the current cursor.
		 */
		public int[] separatorFlags;

		public RouteTypeAdapter(RouteTypeActivity activity, Cursor cursor) {
			super(activity, cursor);
			separatorFlags = cursor == null ? null : new int[cursor.getCount()];
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {

			RouteTypeViewHolder holder = (RouteTypeViewHolder) view.getTag();
			// The position is saved because the cursor is moved to the previous row and back
			// below.
			final int position = cursor.getPosition();
			cursor.copyStringToBuffer(cursor.getColumnIndexOrThrow("routename"), holder.routeNameBuffer);
			holder.routeTag = cursor.getInt(cursor.getColumnIndex("routetag"));


	        // Cached per position: 1 = separator shown, 2 = hidden, 0 = not computed yet
	        int flag = separatorFlags[position];
	        final boolean drawSeparator;
	        if (flag == 1) {
	            drawSeparator = true;
	        } else if (flag == 2) {
	            drawSeparator = false;
	        } else if (position == 0) {
	            drawSeparator = true;
	            separatorFlags[position] = 1;
	        } else {
	        	// Compares this row's tag with the row above. For tags 2, 2, 1: row 0 gets a
	        	// heading, row 1 none because 2 equals 2, and row 2 one because 1 differs from 2.
	        	// The move back is required because routetype is read from the cursor afterwards.
	        	cursor.moveToPosition(position - 1);
	        	drawSeparator = cursor.getInt(cursor.getColumnIndex("routetag")) != holder.routeTag;
	        	cursor.moveToPosition(position);
	            separatorFlags[position] = drawSeparator ? 1 : 2;
	        }

			if (drawSeparator) {
				// Tag 1 gets the secondary-routes heading; any other tag gets the main-routes
				// heading.
				if (holder.routeTag == 1)
					holder.separatorView.setText(R.string.routes_secondary);
				else
					holder.separatorView.setText(R.string.routes_main);
				holder.separatorView.setVisibility(View.VISIBLE);
			} else {
				holder.separatorView.setVisibility(View.GONE);
			}


			// Only sizeCopied characters are valid, because the buffer can hold leftovers from an
			// earlier, longer name.
			holder.routeNameView.setText(holder.routeNameBuffer.data, 0, holder.routeNameBuffer.sizeCopied);
			holder.routeTypeView.setText(cursor.getString(cursor.getColumnIndex("routetype")));
		}

		@Override
	    public final void changeCursor(Cursor cursor) {
	        super.changeCursor(cursor);
			// A new zeroed array marks every position as not computed, so headings are worked out
			// again for the new rows.
			separatorFlags = cursor == null ? null : new int[cursor.getCount()];
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View row = inflater.inflate(R.layout.routetype_row, parent, false);

			RouteTypeViewHolder views = new RouteTypeViewHolder();
			views.separatorView = (TextView) row.findViewById(R.id.separator);
			views.routeNameView = (TextView) row.findViewById(R.id.routename);
			views.routeTypeView = (TextView) row.findViewById(R.id.routetype);

			row.setTag(views);
			return row;
		}
	}
}
