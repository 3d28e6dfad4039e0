/*
 * Lists routes grouped by transport type, with one pager page per distinct transport value in
 * tbl_routes and one row per route number on each page. onCreate opens the database, collects the
 * transport values in ascending order and builds SectionsPagerAdapter. Each page runs its own
 * route query when it is instantiated and binds rows with RouteNumAdapter. Tapping a row opens
 * RouteTypeActivity with the page's transport type and the row's full route number. The database
 * opened in onCreate is closed in onDestroy.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lt.meldevan.busaivilnius.R;

import app.actionbar.ActionBarHelper;
import app.actionbar.TransitDatabase;

public class TransportActivity extends Activity {

    public final ActionBarHelper actionBar = new ActionBarHelper(this);

    public ViewPager pager;
    public SectionsPagerAdapter pagerAdapter;
    public TransitDatabase database;

    /**
     * Binds a route row: its number colored by transport type, its name, an optional validity note
     * and a vehicle icon.
     */
    public static class RouteNumAdapter extends CursorAdapter {

        /**
         * Text colors, indexed directly by transport value.
         */
        public final int[] colors;
        public final int transportType;
        public final String validLabel;

        public RouteNumAdapter(TransportActivity context, Cursor cursor, Integer i) {
            super(context, cursor);
            transportType = i;
            colors = context.getResources().getIntArray(R.array.transport_colors);
            validLabel = context.getResources().getString(R.string.valid);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater i = LayoutInflater.from(context);
            View v = i.inflate(R.layout.routenum_row, parent, false);
            // Binds at once, so the new row already shows the current cursor position.
            bindView(v, context, cursor);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tRouteNum = (TextView) view.findViewById(R.id.RouteNum);
            TextView tRouteName = (TextView) view.findViewById(R.id.RouteName);
            ImageView lowFloor = (ImageView) view.findViewById(R.id.lowfloor);
            String routenum = cursor.getString(cursor.getColumnIndexOrThrow("routenum"));
            String routename = cursor.getString(cursor.getColumnIndexOrThrow("routename"));
            // The tag keeps the unsplit route number, parentheses included, and the click listener
            // passes it on.
            view.setTag(routenum);
            // Splits on either parenthesis: "12(abc)" gives ["12", "abc"], so "12" is shown and
            // "abc" follows the valid label in the red note; without parentheses the name is shown
            // alone.
            String[] split = routenum.split("[\\(\\)]");
            tRouteNum.setText(split[0]);
            if (split.length>1) {
                tRouteName.setText(Html.fromHtml(routename+"<br /><font color='#ff0000'>* "+validLabel+" "+split[1]+"</font>"));
            } else {
                tRouteName.setText(routename);
            }
            tRouteNum.setTextColor(colors[transportType]);
            // lowFloor:
            int iLowFloor = cursor.getInt(cursor.getColumnIndexOrThrow("lowfloor"));
            // lowfloor 1 shows one icon and 2 shows another; any other value hides the image and,
            // with GONE, frees its space.
            if (iLowFloor == 1) {
                lowFloor.setVisibility(View.VISIBLE);
                lowFloor.setImageResource(R.drawable.lowfloor);
            } else if (iLowFloor == 2) {
                lowFloor.setVisibility(View.VISIBLE);
                lowFloor.setImageResource(R.drawable.smallbus);
            } else {
                lowFloor.setVisibility(View.GONE);
            }
        }

    }

    /**
     * One page per transport value, titled from the transport_list array at that value's index.
     */
    public class SectionsPagerAdapter extends PagerAdapter {

        public final List<Integer> transportTypes;
        public final String[] transportNames;
        /**
         * Reassigned on every instantiateItem, so it refers to the most recently built page's
         * list.
         */
        public ListView listView;

        public SectionsPagerAdapter(ArrayList<Integer> transportTypes) {
            this.transportTypes = transportTypes;
            transportNames = getResources().getStringArray(R.array.transport_list);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            final int transportType = transportTypes.get(position);
            // The self join keeps a row only when no other row has the same route number and
            // transport with a smaller _id, so each route number appears once, as its lowest-id
            // row.
            Cursor cursor = database.database.rawQuery("SELECT t1._id, t1.transport, t1.routenum, t1.routename, t1.lowfloor, t1.routetype "+
                    "FROM tbl_routes AS t1 LEFT OUTER JOIN tbl_routes AS t2 ON t1.routenum = t2.routenum AND t1._id > t2._id AND t1.transport = t2.transport "+
                    "WHERE t2.routenum IS NULL AND t1.transport = "+transportType, null);
            // Lets the activity manage this cursor's lifecycle.
            startManagingCursor(cursor);

            View view = getLayoutInflater().inflate(R.layout.listview_progressbar, null, false);

            listView = ((ListView) view.findViewById(android.R.id.list));
            listView.setAdapter(new RouteNumAdapter(TransportActivity.this, cursor, transportType));
            listView.setFastScrollEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the full route number from the tag set in bindView.
                    String routeNum = (String) view.getTag();
                    Bundle extras = new Bundle();
                    extras.putInt("transportType",transportType);
                    extras.putString("routeNum",routeNum);
                    Intent intent = new Intent(TransportActivity.this, RouteTypeActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                }

            });
            ((ViewPager) collection).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((View) arg1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The transport value itself indexes the names array.
            int tab = transportTypes.get(position);
            return transportNames[tab];
        }

        @Override
        public int getCount() {
            return transportTypes.size();
        }

        @Override
        public void startUpdate(View arg0) { }

        @Override
        public void finishUpdate(View arg0) { }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) { }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeActivity.applyLanguage(this);
        setContentView(R.layout.actionbar_viewpager);
        String home_transport = getResources().getString(R.string.home_transport);
        actionBar.setupTitle(home_transport, true);

        database = new TransitDatabase(this);
        database.open();
        // A distinct query grouped by transport gives each transport value once, in ascending
        // order, which fixes the page order.
        Cursor cursor = database.database.query(true, "tbl_routes", new String[]{"_id","transport"}, null, null, "transport", null, "transport ASC", null);
        cursor.moveToFirst();
        ArrayList<Integer> transportTypes = new ArrayList<Integer>();
        // This do-while after moveToFirst reads the first row before it tests moveToNext.
        do {
            transportTypes.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("transport"))));
        } while (cursor.moveToNext());
        cursor.close();
        pagerAdapter = new SectionsPagerAdapter(transportTypes);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one, so their lists stay loaded.
        pager.setOffscreenPageLimit(2);
        PagerTabStrip pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        pagerTitleStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator));
        pagerTitleStrip.setDrawFullUnderline(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        database.close();
    }

}
