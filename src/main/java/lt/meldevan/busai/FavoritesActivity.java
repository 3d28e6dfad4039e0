/*
 * Shows the saved favourites as swipeable tabs, with one tab for each category found in
 * tbl_favorites. LoadFavoritesTask reads the distinct category numbers on a background thread,
 * then hands them to SectionsPagerAdapter. The adapter builds each tab's ListView only when the
 * pager asks for it, turning each favourite's ";"-separated uri into list rows. Tapping a row
 * opens a detail screen with request code 1. Removing a row through the context menu deletes it
 * from tbl_favorites and reruns the load task. The current tab index is saved under
 * "favoritesLastTab" when the activity pauses and before a reload, and it is restored after each
 * load.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import app.actionbar.ActionBarHelper;
import app.actionbar.TransitDatabase;
import lt.meldevan.busaivilnius.R;

public class FavoritesActivity extends Activity {
	/**
	 * Created with this activity; the load task's onPreExecute uses it to set the title bar.
	 */
	public final ActionBarHelper actionBar = new ActionBarHelper(this);
	/**
	 * Opened in onCreate and closed in onDestroy; every query in this class goes through its inner
	 * database object.
	 */
	public TransitDatabase database;
	/**
	 * Holds the most recently started load, which is replaced on each reload; only this last task
	 * is cancelled in onDestroy.
	 */
	public AsyncTask<Void, Void, Void> loadTask;
	/**
	 * Filled in the background with one row per category, read on the UI thread and closed at the
	 * end of onPostExecute. The category-1 branch of instantiateItem declares a local of the same
	 * name that hides this field.
	 */
	public Cursor cursor;
	public SectionsPagerAdapter pagerAdapter;
	/**
	 * Switches from the progress view to the pager once categories have loaded; it is looked up
	 * again on every run because each run inflates a new layout.
	 */
	public ViewSwitcher viewSwitcher;
	public ViewPager viewPager;
	
	/**
	 * Static, so other screens can set it; onActivityResult reloads the list only when it is true.
	 */
	public static boolean needsReload = false;
	
	/**
	 * Each run rebuilds the screen from scratch: onPreExecute inflates the layout, doInBackground
	 * queries the categories, and onPostExecute builds either the pager or the empty-state
	 * message.
	 */
	public final class LoadFavoritesTask extends AsyncTask<Void, Void, Void> {
		@Override
		public final void onPreExecute() {
			// Inflating again on each run throws away any earlier pager, so a reload after a
			// deletion starts again from the spinner.
			setContentView(R.layout.actionbar_viewpager_progress);
			
			viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

			String title = getResources().getString(R.string.home_favorites);
			actionBar.setupTitle(title, true);
		}

		@Override
		public final Void doInBackground(Void... params) {
			// Distinct rows grouped by cat and sorted ascending give one row per category, so tab
			// order follows the category number. For example, favourites in categories 2, 0, 2
			// produce the tabs 0 and 2.
			cursor = database.database.query(true, "tbl_favorites", new String[] {"_id", "cat"}, null, null, "cat", null, "cat ASC", null);
			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			// progress wrapper, also hosts the info message
			RelativeLayout progressBar = (RelativeLayout) findViewById(R.id.progressWrapper);
			
			// Zero categories means no favourites at all, which takes the else branch and shows
			// the info message.
			int catCount = cursor.getCount();
			if (catCount > 0) {
				ArrayList<Integer> pages = new ArrayList<Integer>();
				
				cursor.moveToFirst();
				
				// The do-while loop cannot read an invalid row here, because the count is above
				// zero and moveToFirst has placed the cursor on the first row.
				do {
					int catIndex = cursor.getColumnIndex("cat");
					pages.add(cursor.getInt(catIndex));
				} while (cursor.moveToNext());
				
				pagerAdapter = new SectionsPagerAdapter(pages);
				viewPager = (ViewPager)findViewById(R.id.pager);
				viewPager.setAdapter(pagerAdapter);
				// Keeps up to two pages on each side alive, so with three categories no tab's list
				// is rebuilt while swiping.
				viewPager.setOffscreenPageLimit(2);
				
		        PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
		        tabStrip.setTabIndicatorColor(FavoritesActivity.this.getResources().getColor(R.color.tab_indicator));
		        tabStrip.setDrawFullUnderline(true);
		        
		        // restore last tab
		    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this);
		        int lastTab = settings.getInt("favoritesLastTab", 0);
		        // Reads back the index saved by onPause or by a removal, so a reload returns to
		        // the tab the user was on.
		        viewPager.setCurrentItem(lastTab);
		        
		        // show content view
				viewSwitcher.showNext();
			} else {
				// hide progress bar
				View progressBarInner = findViewById(R.id.progressBar);
				// The wrapper stays on screen in this branch; only its spinner is hidden so that
				// the message can take its place.
				progressBarInner.setVisibility(View.GONE);
				
				// add info message
				TextView info = new TextView(FavoritesActivity.this);
				info.setText(R.string.add_favorites_info);
				info.setId(5);
				info.setTextSize(18);
				info.setPadding(8, 8, 8, 8);
				
				android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				info.setLayoutParams(params);
				
				progressBar.addView(info);
			}

			// Closed on both branches; the pages run their own queries and do not use this cursor.
			cursor.close();
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before execute() below, whose onPreExecute inflates the layout, so the chosen
		// language applies to the first inflation.
		HomeActivity.applyLanguage(this);

		database = new TransitDatabase(this);
		database.open();

		// execute() calls onPreExecute right away on the UI thread, so the content view exists
		// before onCreate returns.
		loadTask = new LoadFavoritesTask().execute();
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption stops an unfinished query before the database it uses is
		// closed on the next line.
		loadTask.cancel(true);
		database.close();
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		
		// save last tab
		if (viewPager != null) {
			// Saved only once a load has found categories; before that, viewPager is still null.
			SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this).edit();
			settings.putInt("favoritesLastTab", viewPager.getCurrentItem());
			settings.commit();
		}
	}
	
	/**
	 * Maps tab positions to category numbers. Each page is a ListView whose rows and click target
	 * depend on the category: 0 for routes, 1 for route-and-stop timetables, and 2 for stop pairs.
	 */
	public class SectionsPagerAdapter extends PagerAdapter {
		public final List<Integer> pages;
		public final String[] categoryTitles;
		
		public SectionsPagerAdapter(ArrayList<Integer> pageCategories) {
			pages = pageCategories;
			
			// The category number is used as an index into this array; for example, category 2
			// takes the third title.
			categoryTitles = getResources().getStringArray(R.array.favorites_cat_list);
		}

		@Override
		public final int getCount() {
			return pages.size();
		}

		@Override
		public final boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the ListView itself as the key, so a plain identity check is
			// enough.
			return (arg0 == ((View) arg1));
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			int pageNum = pages.get(position);
			
			return categoryTitles[pageNum];
		}
		
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// Only 0, 1 and 2 get content; any other category value yields an empty ListView.
			int category = pages.get(position);

			final ListView listView = new ListView(FavoritesActivity.this);
			
			if (category == 0) {
		    	// The do-while below reads the first row before checking for it, which relies on
		    	// this category having at least one favourite, as the load task guarantees.
		    	Cursor records = database.database.query("tbl_favorites", new String[] {"_id", "uri"}, "cat=?", new String[] {"0"}, null, null, null);
		    	boolean isFirst = true;
		    	// Collects one OR term for each favourite, with its values kept in exprArgs as
		    	// bound parameters rather than joined into the SQL.
		    	String expr = "";
		    	List<String> exprArgs = new ArrayList<String>();
				
				records.moveToFirst();
				
				do {
					int uriIndex = records.getColumnIndexOrThrow("uri");
					String uri = records.getString(uriIndex);
					String[] params = TextUtils.split(uri, ";");
					
					if (!isFirst) {
						expr += " OR ";
					} else {
						isFirst = false;
					}
					
					// uri fields 0 and 1 are the transport and the route number. Two favourites
					// give "(…) OR (…)" with four arguments in order.
					expr += "(t1.transport=? AND t1.routenum=?)";
					exprArgs.add(params[0]);
					exprArgs.add(params[1]);
				} while (records.moveToNext());
				
				records.close();
				
				// The self-join matches each row to any row with the same transport and route
				// number but a smaller _id. Keeping only rows with no such match leaves one row
				// per route, the one with the smallest _id, even when tbl_routes holds several
				// variants.
				Cursor routesCursor = database.database.rawQuery(
						"SELECT t1._id, t1.transport, t1.routenum, t1.routename, t1.lowfloor, t1.routetype "
								+ "FROM tbl_routes AS t1 LEFT OUTER JOIN tbl_routes AS t2 ON t1.routenum = t2.routenum AND t1._id > t2._id AND t1.transport = t2.transport "
								+ "WHERE t2.routenum IS NULL AND ("+expr+")", exprArgs.toArray(new String[0]));
				// Managed by the activity: deactivated while it is stopped, closed when it is destroyed.
				startManagingCursor(routesCursor);
				
				// Row ids here come from tbl_routes, not tbl_favorites. This list is not
				// registered for the context menu, so removal is not offered on this tab.
				RouteNumAdapter adapter = new RouteNumAdapter(FavoritesActivity.this, routesCursor);
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Bundle bundle = new Bundle();

						// The holder fields were filled in bindView for the row that was tapped.
						RouteRowHolder holder = (RouteRowHolder) view.getTag();

						bundle.putInt("transportType", holder.transport);
						bundle.putString("routeNum", holder.routeNum);

						Intent intent = new Intent(view.getContext(), RouteTypeActivity.class);
						intent.putExtras(bundle);
						// Request code 1 is the one onActivityResult checks before reloading.
						startActivityForResult(intent, 1);
					}
				});
			} else if (category == 1) {
				// Each uri here has at least six fields: 0 is the transport, 1 the route number, 2
				// the route type and 5 the stop id.
				Cursor records = database.database.query("tbl_favorites", new String[] {"_id", "uri"}, "cat=?", new String[] {"1"}, null, null, null);
				
				String[] columns = new String[] {
					"_id", "transport", "routenum", "routetype", "routeid", "stopoffset", "stopid", "routename", "stopname"
				};
				
				// CursorAdapter needs an "_id" column. Here it holds the favourite's id, which the
				// context menu later uses for deletion.
				MatrixCursor cursor = new MatrixCursor(columns);
				
				records.moveToFirst();
				
				do {
					int uriIndex = records.getColumnIndexOrThrow("uri");
					String uri = records.getString(uriIndex);
					String[] params = TextUtils.split(uri, ";");
					
					// A single favourite can match several route rows, and each row that contains
					// the stop adds its own list entry.
					Cursor routesCursor = database.database.rawQuery("SELECT _id, routename, routestops FROM tbl_routes WHERE (transport=? AND routenum=? AND routetype=?) ORDER BY transport, _id", new String[] {params[0], params[1], params[2]});
					
					// A route that is gone since the favourite was saved adds no row.
					if (routesCursor.moveToFirst()) do {
						String stopId = params[5];
						// routestops is a ";"-separated list of stop ids, and the position of the
						// favourite's stop in it gives the offset.
						String[] stopArray = TextUtils.split(routesCursor.getString(routesCursor.getColumnIndexOrThrow("routestops")), ";");
						int stopsLength = stopArray.length;
						// Starting at the length acts as the "not found" marker checked below.
						int stopIndex = stopsLength;

						for (int i = 0; i < stopsLength; i++) {
							if (stopArray[i].equals(stopId)) {
								stopIndex = i;
								break;
							}
						}
						
						// routes that don't contain the stop are skipped
						if (stopIndex < stopsLength) {
							// The offset is one less than the stop's position. For routestops
							// "a;b;c" and stop "b", the index 1 becomes offset 0, and the first
							// stop gives -1.
							stopIndex--; // offset
							
							int routeId = routesCursor.getInt(routesCursor.getColumnIndexOrThrow("_id")); // selected route id in tbl_routes
							
							// Several rows can share this _id when more than one route variant
							// matches, so removing any one of them deletes the single favourite
							// behind all of them.
							cursor.newRow()
								.add(records.getLong(records.getColumnIndexOrThrow("_id")))
								.add(params[0])
								.add(params[1])
								.add(params[2])
								.add(routeId)
								.add(stopIndex)
								.add(stopId)
								.add(routesCursor.getString(routesCursor.getColumnIndexOrThrow("routename")))
								.add(database.getStopName(stopId));
						}
					} while (routesCursor.moveToNext());
					
					routesCursor.close();
				} while (records.moveToNext());
				
				records.close();
				
				TimetableRowAdapter adapter = new TimetableRowAdapter(FavoritesActivity.this, cursor);
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						Bundle bundle = new Bundle();
						
						TimetableRowHolder holder = (TimetableRowHolder) view.getTag();
						
						bundle.putInt("transportType", holder.transport);
						bundle.putString("routeNum", holder.routeNum);
						bundle.putInt("routeID", holder.routeId);
						bundle.putInt("stopOffset", holder.stopOffset);
						bundle.putString("stopID", holder.stopId);
						bundle.putString("routeType", holder.routeType);
						
						Intent intent = new Intent(view.getContext(), TimetableActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
                    }
				});
				
				// Enables long-press removal, which onContextItemSelected handles using the row
				// holder's id.
				FavoritesActivity.this.registerForContextMenu(listView);
			} else if (category == 2) {
				// For this category the uri holds the stop id in field 0 and the next stop id in
				// field 1.
				Cursor records = database.database.query("tbl_favorites", new String[] {"_id", "uri"}, "cat=?", new String[] {"2"}, null, null, null);
				
				String[] columns = new String[] {
					"_id", "stopname", "nextstopname", "stopid", "nextstopid"								
				};
				
				MatrixCursor cursor = new MatrixCursor(columns);
				
				records.moveToFirst();
				
				do {
					int uriIndex = records.getColumnIndexOrThrow("uri");
					String uri = records.getString(uriIndex);
					String[] params = TextUtils.split(uri, ";");
					
					int idIndex = records.getColumnIndexOrThrow("_id");
					
					// Stop names are looked up for each row while the page is being built, and the
					// raw ids are kept for the click handler.
					cursor.newRow()
						.add(records.getLong(idIndex))
						.add(database.getStopName(params[0]))
						.add(database.getStopName(params[1]))
						.add(params[0])
						.add(params[1]);
				} while (records.moveToNext());
				
				records.close();
				
				StopFavoritesAdapter adapter = new StopFavoritesAdapter(FavoritesActivity.this, cursor);
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						Bundle bundle = new Bundle();
						
						StopRowHolder holder = (StopRowHolder) view.getTag();
						
						bundle.putString("stopId", holder.stopId);
						bundle.putString("nextStopId", holder.nextStopId);
						
						Intent intent = new Intent(view.getContext(), StopTimetableActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
                    }
				});
				
				FavoritesActivity.this.registerForContextMenu(listView);
			}
			
			// The list is added to the container and also returned, so isViewFromObject can match
			// the page by identity.
			container.addView(listView, 0);
			return listView;
		}

		/**
		 * Removes the page view that instantiateItem added; its adapter and cursor go with it.
		 */
		@Override
		public final void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public final void finishUpdate(View arg0) {}

		@Override
		public final void restoreState(Parcelable arg0, ClassLoader arg1) {}

		@Override
		public final Parcelable saveState() {
			// The adapter keeps no state of its own; the tab position is kept in preferences
			// instead.
			return null;
		}

		@Override
		public final void startUpdate(View arg0) {}		
	}
	
	/**
	 * Caches the row's views and data for reuse. Here id holds the tbl_routes _id from the routes
	 * query.
	 */
	public static final class RouteRowHolder {
		public TextView routeNumView;
		public TextView routeNameView;
		public String routeNum;
		public String routeName;
		public ImageView lowFloorView;
		public int transport;
		public int id;
	}
	
	public static final class RouteNumAdapter extends CursorAdapter {
		public final String validLabel;
		
		public RouteNumAdapter(FavoritesActivity activity, Cursor cursor) {
			super(activity, cursor);
			
			validLabel = activity.getResources().getString(R.string.valid);
		}
		
		@Override
        public final void bindView(View view, Context context, Cursor cursor) {
			RouteRowHolder holder = (RouteRowHolder) view.getTag();
			
			holder.routeNum = (cursor.getString(cursor.getColumnIndex("routenum")));
			holder.routeName = (cursor.getString(cursor.getColumnIndex("routename")));
			holder.transport = (cursor.getInt(cursor.getColumnIndex("transport")));
			holder.id = (cursor.getInt(cursor.getColumnIndex("_id")));
			
			// Splitting on parentheses separates a note from the number. "12(x)" gives ["12",
			// "x"]; "12" alone gives a single element and no note.
			String[] n = holder.routeNum.split("[\\(\\)]");
			
			holder.routeNumView.setText(n[0]);
			
			if (n.length > 1) {
				// Shows the route name with a red second line made of the valid label followed by
				// the text found inside the parentheses.
				holder.routeNameView.setText(Html.fromHtml(holder.routeName + "<br /><font color='#ff0000'>* " + validLabel + " "+n[1]+"</font>"));
			} else {
				holder.routeNameView.setText(holder.routeName);
			}
			
			int[] colorArray = context.getResources().getIntArray(R.array.transport_colors);
			// The transport value indexes the colour array, so it must stay within the array's
			// length.
			holder.routeNumView.setTextColor(colorArray[holder.transport]);

			// These rows never show the low-floor icon, even though the routes query selects
			// lowfloor.
			holder.lowFloorView.setVisibility(View.GONE);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        	LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.routenum_row, parent, false);
            RouteRowHolder holder = new RouteRowHolder();
            
            holder.routeNumView = (TextView) view.findViewById(R.id.RouteNum);
            holder.routeNameView = (TextView) view.findViewById(R.id.RouteName);
            holder.lowFloorView = (ImageView) view.findViewById(R.id.lowfloor);
            
            // The holder is attached to the row so that bindView, click handlers and the context
            // menu can find it again.
            view.setTag(holder);
            
            return view;
        }
    }
	
	public static final class StopRowHolder {
		public TextView stopNameView;
		public TextView nextStopNameView;
		public String stopName;
		public String nextStopName;
		public String stopId;
		public String nextStopId;
		public int id;
	}
	
	/**
	 * Binds category-2 rows, showing the stop name with the next stop under the stop_to label; the
	 * holder's id is the favourite's id.
	 */
	public static final class StopFavoritesAdapter extends CursorAdapter {
		public StopFavoritesAdapter(FavoritesActivity activity, MatrixCursor cursor) {
			super(activity, cursor);
		}
		
		@Override
        public final void bindView(View view, Context context, Cursor cursor) {
			StopRowHolder holder = (StopRowHolder) view.getTag();
			
			holder.stopName = (cursor.getString(cursor.getColumnIndex("stopname")));
			holder.nextStopName = (cursor.getString(cursor.getColumnIndex("nextstopname")));
			holder.stopId = (cursor.getString(cursor.getColumnIndex("stopid")));
			holder.nextStopId = (cursor.getString(cursor.getColumnIndex("nextstopid")));
			holder.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			
			holder.stopNameView.setText(holder.stopName);
			holder.nextStopNameView.setText(view.getResources().getString(R.string.stop_to)+" "+holder.nextStopName);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        	LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.fav_stopstimetable_row, parent, false);
            StopRowHolder holder = new StopRowHolder();
            
            holder.stopNameView = (TextView) view.findViewById(R.id.stop_name);
            holder.nextStopNameView = (TextView) view.findViewById(R.id.nextstop_name);
            
            view.setTag(holder);
            
            return view;
        }
    }
	
	/**
	 * Holds everything TimetableActivity needs, besides the views; id is the tbl_favorites id used
	 * for removal.
	 */
	public static final class TimetableRowHolder {
		public TextView routeNumView;
		public String routeNum;
		public TextView routeNameView;
		public String routeName;
		public TextView stopNameView;
		public String stopName;
		public int transport;
		public int id;
		public String routeType;
		public int routeId;
		public int stopOffset;
		public String stopId;
	}
	
	/**
	 * Binds category-1 rows in the same way as RouteNumAdapter, with a stop name line added.
	 */
	public static final class TimetableRowAdapter extends CursorAdapter {
		public final String validLabel;
		
		public TimetableRowAdapter(FavoritesActivity activity, MatrixCursor cursor) {
			super(activity, cursor);
			
			validLabel = activity.getResources().getString(R.string.valid);
		}
		
		@Override
        public final void bindView(View view, Context context, Cursor cursor) {
			TimetableRowHolder holder = (TimetableRowHolder) view.getTag();
			
			holder.routeNum = (cursor.getString(cursor.getColumnIndex("routenum")));
			holder.routeName = (cursor.getString(cursor.getColumnIndex("routename")));
			holder.transport = (cursor.getInt(cursor.getColumnIndex("transport")));
			holder.routeId = (cursor.getInt(cursor.getColumnIndex("routeid")));
			// The stop offset can be -1 when the saved stop is the first one on the route.
			holder.stopOffset = (cursor.getInt(cursor.getColumnIndex("stopoffset")));
			holder.stopId = (cursor.getString(cursor.getColumnIndex("stopid")));
			holder.routeType = (cursor.getString(cursor.getColumnIndex("routetype")));
			holder.stopName = (cursor.getString(cursor.getColumnIndex("stopname")));
			holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
			
			String[] n = holder.routeNum.split("[\\(\\)]");
			
			holder.routeNumView.setText(n[0]);
			
			if (n.length > 1) {
				holder.routeNameView.setText(Html.fromHtml(holder.routeName + "<br /><font color='#ff0000'>* " + validLabel + " "+n[1]+"</font>"));
			} else {
				holder.routeNameView.setText(holder.routeName);
			}
			
			holder.stopNameView.setText(holder.stopName);
			
			int[] colorArray = context.getResources().getIntArray(R.array.transport_colors);
			holder.routeNumView.setTextColor(colorArray[holder.transport]);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        	LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.fav_timetable_row, parent, false);
            TimetableRowHolder holder = new TimetableRowHolder();
            
            holder.routeNumView = (TextView) view.findViewById(R.id.route_num);
            holder.routeNameView = (TextView) view.findViewById(R.id.route_name);
            holder.stopNameView = (TextView) view.findViewById(R.id.stop_name);
            
            view.setTag(holder);
            
            return view;
        }
    }
	
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// The menu info gives the long-pressed row view, whose tag holds the holder type that
		// shows which list it came from.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch(item.getItemId()) {
			// Item id 0 is the single remove entry added in onCreateContextMenu.
			case 0:
				int id;
				
				Object holderObj = info.targetView.getTag();
				
				if (holderObj instanceof StopRowHolder) {
					id = ((StopRowHolder)holderObj).id;
				} else if (holderObj instanceof TimetableRowHolder) {
					id = ((TimetableRowHolder)holderObj).id;
				} else if (holderObj instanceof RouteRowHolder) {
					id = ((RouteRowHolder)holderObj).id;
				} else {
					// Any other tag leaves -1, which skips the deletion below.
					id = -1;
				}
				
				if (id > -1) {
					// Deletes only the favourite row; the loaded pages are not updated, so the
					// reload below rebuilds everything.
					database.database.delete("tbl_favorites", "_id=?", new String[] {id+""});
					
					Toast.makeText(getApplicationContext(), R.string.removed_from_favorites, Toast.LENGTH_LONG).show();
					
					// The tab is saved before the reload so the new pager opens on the same tab,
					// unless that category has just become empty and its tab is gone.
					if (viewPager != null) {
						SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this).edit();
						settings.putInt("favoritesLastTab", viewPager.getCurrentItem());
						settings.commit();
					}
					
					loadTask = new LoadFavoritesTask().execute();
				}
			break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public final void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    // The same menu is used for every registered list, and its item id 0 is matched in
	    // onContextItemSelected.
	    menu.add(0, 0, 0, R.string.context_remove_item);
	}
	
	@Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Every detail screen is started with request code 1, so the reload depends only on the
        // static flag.
        if (requestCode == 1 && needsReload) {
        	loadTask = new LoadFavoritesTask().execute();
        }
    }
}
