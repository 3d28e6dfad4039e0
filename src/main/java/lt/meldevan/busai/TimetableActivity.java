/*
 * Shows one route's timetable at one stop as swipeable pages, one page per day code. onCreate
 * reads the route and stop from the intent extras, sets up the action bar and starts
 * LoadTimetableTask. The task's doInBackground gathers the departures at this stop from each
 * matching route variant, sorts them, and packs them into one cursor per day code, with one row
 * per hour, plus a short next-departures text. onPostExecute then shows them through
 * SectionsPagerAdapter, whose pages bind rows with TimetableCursorAdapter, and opens today's page.
 * The task writes cursorsByDay, dayCodes and nextDepartures before the pager gets its adapter, and
 * the adapter reads them.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.meldevan.busaivilnius.R;

import app.actionbar.ActionBarHelper;
import app.actionbar.ByDayCodeComparator;
import app.actionbar.ByTimeComparator;
import app.actionbar.RouteData;
import app.actionbar.TransitDatabase;

public class TimetableActivity extends Activity {

    /**
     * Flags value passed to every setSpan call in TimetableCursorAdapter.
     */
    public static final int spanFlags = 0;

    public final ActionBarHelper actionBar = new ActionBarHelper(this);

    public TransitDatabase database;
    public AsyncTask<Void, Void, Void> loadTask;
    public ViewSwitcher viewSwitcher;
    public SectionsPagerAdapter pagerAdapter;
    public ViewPager pager;
    public String stopId;
    public String routeNum;
    public String routeType;
    public int routeId;
    public int stopOffset;
    public int transportType;
    /**
     * Per-day cursors keyed by day code, with columns _id, hour, minutes and style; the load task
     * replaces the whole map.
     */
    public HashMap<Integer,MatrixCursor> cursorsByDay = new HashMap<Integer,MatrixCursor>();
    /**
     * Day codes in page order: pager position n shows the code at index n.
     */
    public ArrayList dayCodes;
    /**
     * Next-departures text per day code; it is empty when none of that day's departures lies after
     * the current time.
     */
    public SparseArray<String> nextDepartures = new SparseArray<String>();
    /**
     * Builds the whole timetable off the UI thread, then attaches it to the pager on the UI
     * thread.
     */
    public class LoadTimetableTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() { }

        @Override
        public Void doInBackground(Void... params) {
            // Reads the times string of the selected route row; RouteData is built from it, and
            // its parser is then used for every variant.
            Cursor timesCursor = database.database.rawQuery("SELECT _id, times FROM tbl_routes WHERE _id=" + routeId, null);
            timesCursor.moveToFirst();
            String times = timesCursor.getString(timesCursor.getColumnIndex("times"));
            timesCursor.close();
            RouteData routeData = new RouteData(times, stopOffset, TimetableActivity.this);
            ArrayList departures = new ArrayList();
            // A second TransitDatabase is opened for the variant query and closed at the end of
            // doInBackground.
            routeData.database = new TransitDatabase(TimetableActivity.this);
            routeData.database.open();
            TransitDatabase routeDatabase = routeData.database;
            // Holds one row per kept variant: its route type, the stop's index in its stop list,
            // its times string and its direction tag.
            MatrixCursor routes = new MatrixCursor(new String[]{"routetype", "stopoffset", "times", "dirtag"});
            // Finds the variants with the same route number and transport whose routestops has
            // this stop between semicolons, so "%;34;%" matches ";12;34;56;" but not ";134;".
            Cursor routeCursor = routeDatabase.database.query("tbl_routes", new String[]{"_id", "routetype", "times", "routestops"},
                    "routenum = ? AND transport = ? AND routestops LIKE ?",
                    new String[]{routeNum, "" + transportType, "%;" + stopId + ";%"}, null, null, null);
            // The selected route type's first and last dash-separated parts, and their first
            // characters, drive the variant filter below.
            String[] typeParts = routeType.split("-");
            String firstType = typeParts[0];
            String lastType = typeParts[typeParts.length - 1];
            char firstChar = firstType.charAt(0);
            char lastChar = lastType.charAt(0);
            routeCursor.moveToFirst();
            // In this do-while after moveToFirst, a continue jumps to the moveToNext condition, so
            // a skipped row still advances the cursor.
            do {
                String type = routeCursor.getString(routeCursor.getColumnIndex("routetype"));
                // only keep route variants related to the selected route type
                if (type.indexOf(routeType) < 0 && routeType.indexOf(type) < 0 && (type.indexOf("-d") < 0 && !firstType.equals(lastType))) {
                    // These checks run only when neither type contains the other, the row's type
                    // has no "-d" and the selected type's first and last parts differ; any other
                    // row is kept. A type that starts with the last part is dropped here.
                    if (type.indexOf(lastType) == 0) {
                        continue;
                    }
                    // Other drop cases depend on where the first part sits in the type, on whether
                    // "-" plus the last part's first character, the first part plus "-" or the
                    // first character plus "-" occurs in it, and on where character 99 occurs.
                    if (type.indexOf(firstType) == type.length() - 1 || type.indexOf("-" + lastChar) < 0
                            && type.indexOf(firstType.concat("-")) < 0 && type.indexOf(firstChar + "-") < 0
                            && (type.indexOf(99) < 0 || type.indexOf(99) >= type.length() - 2)) {
                        continue;
                    }
                }
                String stops = routeCursor.getString(routeCursor.getColumnIndex("routestops"));
                // Drops the first character of routestops and splits on semicolons; String.split
                // discards trailing empty strings, so ";12;34;56;" gives [12, 34, 56], and stop
                // "34" gets index 1. If the stop never matches, the index ends equal to the array
                // length.
                String[] stopIds = stops.substring(1, stops.length()).split(";");
                int stopIndex;
                for (stopIndex = 0; stopIndex < stopIds.length && !stopIds[stopIndex].contentEquals(stopId); stopIndex++) { }
                // Direction tag: 0 for the exact selected type, 1 for another type containing "d",
                // 2 for any other; bindView uses it to pick the minute's text color.
                int dirTag = type.equals(routeType) ? 0 : type.indexOf("d") >= 0 ? 1 : 2;
                routes.newRow().add(type).add(Integer.valueOf(stopIndex))
                        .add(routeCursor.getString(routeCursor.getColumnIndex("times"))).add(Integer.valueOf(dirTag));
            } while (routeCursor.moveToNext());
            routeCursor.close();
            routes.moveToFirst();
            do {
                // Times are read as one block per stop, with one entry per trip: with 10 trips and
                // stop offset 3, base is 30 and this stop's times are entries 30 to 39.
                RouteData.ParsedTimes parsed = routeData.parseTimetable(routes.getString(routes.getColumnIndex("times")));
                int offset = routes.getInt(routes.getColumnIndex("stopoffset"));
                int dirTag = routes.getInt(routes.getColumnIndex("dirtag"));
                ArrayList tripDays = parsed.dayCodes;
                int base = tripDays.size() * offset;
                for (int trip = 0; trip < tripDays.size(); trip++) {
                    // Each departure carries its time in minutes, the trip's day code and flag,
                    // and the variant's direction tag.
                    RouteData.DayDeparture departure = new RouteData.DayDeparture();
                    ArrayList flags = parsed.types;
                    departure.time = (Integer) parsed.times.get(base + trip);
                    departure.dayCode = (Integer) tripDays.get(trip);
                    departure.direction = dirTag;
                    departure.flag = (Integer) flags.get(trip);
                    departures.add(departure);
                }
            } while (routes.moveToNext());
            // Two sorts in a row: Collections.sort is stable, so the time order survives wherever
            // ByDayCodeComparator sees equal day codes, and each day's page lists its departures in
            // time order.
            Collections.sort(departures, new ByTimeComparator());
            Collections.sort(departures, new ByDayCodeComparator());
            // Reuses RouteData's own day-code list, emptied, to collect the day codes in sorted
            // order; its cursors map and nextDepartures array are filled the same way below.
            ArrayList days = routeData.dayCodes;
            days.clear();
            // The first sorted departure sets the starting day and hour for grouping.
            int firstTime = ((RouteData.DayDeparture) departures.get(0)).time;
            int dayCode = ((RouteData.DayDeparture) departures.get(0)).dayCode;
            days.add(Integer.valueOf(dayCode));
            int hour = firstTime / 60;
            Calendar calendar = Calendar.getInstance();
            // Current time in minutes since midnight, the same unit as departure times, for
            // picking the next departures.
            int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            String[] columns = {"_id", "hour", "minutes", "style"};
            MatrixCursor dayCursor = new MatrixCursor(columns);
            String minutesLine = "";
            String styleLine = "";
            String next = "";
            int index;
            int nextCount = 0;
            int currentDay = dayCode;
            HashMap<Integer, MatrixCursor> cursors = routeData.cursors;
            SparseArray<String> nexts = routeData.nextDepartures;
            // Departures of the same day and hour are joined into one minutes string; a new hour
            // or day closes the row, and a new day also closes that day's cursor and
            // next-departures text.
            for (index = 0; index < departures.size(); index++) {
                RouteData.DayDeparture departure = (RouteData.DayDeparture) departures.get(index);
                int time = departure.time;
                dayCode = departure.dayCode;
                int departureHour = time / 60;
                int minute = time % 60;
                // Each minute becomes exactly three characters, a space and two digits, so 5 gives
                // " 05"; the style positions rely on this width.
                String minuteText = (minute < 10 ? " 0" : " ") + minute;
                // A nonzero direction or flag makes styled positive, which adds a style entry for
                // this minute; when both are zero the minute stays plain.
                int styled = departure.direction + departure.flag;
                // style entries are {direction,flag,position in the minutes string}
                if (departureHour == hour && dayCode == currentDay) {
                    minutesLine = minutesLine + minuteText;
                    // The position is where the two digits just appended begin: " 05 20" has
                    // length 6, so "20" starts at 4.
                    styleLine = styleLine + (styled > 0
                            ? "{" + departure.direction + "," + departure.flag + "," + (minutesLine.length() - 2) + "}" : "");
                } else {
                    // Closes the previous hour's row; _id is the index of the departure that
                    // starts the next row, so ids rise and stay unique. Hours of 24 or more wrap,
                    // e.g. time 1510 is hour 25, shown as 1.
                    dayCursor.newRow().add(Integer.valueOf(index)).add(Integer.valueOf(hour % 24)).add(minutesLine).add(styleLine);
                    // On a day change, the finished cursor and its next-departures text are stored
                    // under the previous day code, and the count of next departures restarts.
                    if (dayCode != currentDay) {
                        days.add(Integer.valueOf(dayCode));
                        cursors.put(currentDay, dayCursor);
                        dayCursor = new MatrixCursor(columns);
                        nexts.append(currentDay, next);
                        next = "";
                        nextCount = 0;
                    }
                    // A new line starts with a single minute, whose digits begin at position 1.
                    styleLine = styled > 0
                            ? "{" + departure.direction + "," + departure.flag + "," + (minuteText.length() - 2) + "}" : "";
                    minutesLine = minuteText;
                    currentDay = dayCode;
                    hour = departureHour;
                }
                // Keeps at most two upcoming departures per day code, each written as " HH:MM ";
                // 1510 minutes gives " 01:10 ".
                if (time > now && nextCount < 2) {
                    int displayHour = departureHour % 24;
                    next = next + " " + (displayHour < 10 ? "0" : "") + displayHour + ":"
                            + (minute < 10 ? "0" : "") + minute + " ";
                    nextCount++;
                }
            }
            // The loop leaves the last row and the last day open, so they are closed here under
            // the final day code.
            dayCursor.newRow().add(Integer.valueOf(index)).add(Integer.valueOf(hour % 24)).add(minutesLine).add(styleLine);
            cursors.put(dayCode, dayCursor);
            nexts.append(dayCode, next);
            routes.close();
            routeData.database.close();
            // Copied to the activity fields only at the end; SectionsPagerAdapter reads them once
            // onPostExecute sets up the pager.
            cursorsByDay = cursors;
            dayCodes = days;
            nextDepartures = nexts;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the UI thread after loading; the pager keeps two pages on each side of the
            // current one alive.
            pagerAdapter = new SectionsPagerAdapter();
            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            pager.setOffscreenPageLimit(2);
            PagerTabStrip pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
            pagerTitleStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator));
            pagerTitleStrip.setDrawFullUnderline(true);
            Time now = new Time();
            now.setToNow();
            // Time.weekDay counts Sunday as 0; it becomes 7 here, so the digits 1 to 7 can be
            // searched for inside day codes.
            int dow = now.weekDay;
            String today = "";
            dow = (dow == 0 ? 7 : dow);
            today = String.valueOf(dow);
            int todayIndex = 0;
            if (dayCodes.size()>1) {
                // Scans from the last code down to index 1 for the first code whose digits contain
                // today's digit, e.g. Saturday's 6 matches 67 or 123456; if none does, or there is
                // only one code, page 0 is shown.
                for (int i = dayCodes.size()-1; i>0; i--) {
                    if (String.valueOf(dayCodes.get(i)).indexOf(today)>=0) {
                        todayIndex = i;
                        break;
                    }
                }
            }
            pager.setCurrentItem(todayIndex);
            // Moves the view switcher to its next child once the pager is ready.
            viewSwitcher.showNext();
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeActivity.applyLanguage(this);
        setContentView(R.layout.actionbar_viewpager_progress);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

        database = new TransitDatabase(this);
        database.open();

        // The extras supply transportType, routeNum, routeID, stopOffset, stopID and routeType;
        // routeID selects the row whose times are parsed, and routeType drives the variant filter.
        Bundle extras = getIntent().getExtras();
        transportType = extras.getInt("transportType");
        routeNum = extras.getString("routeNum");
        routeId = extras.getInt("routeID");
        stopOffset = extras.getInt("stopOffset");
        stopId = extras.getString("stopID");
        routeType = extras.getString("routeType");
        String stopName = database.getStopName(stopId);
        actionBar.setupTitle(stopName, true);
        String route = database.getRouteName(routeId);
        // Keeps the text after the last occurrence of character 8211; if it is absent, lastIndexOf
        // gives -1 and the whole name stays.
        route = route.substring(route.lastIndexOf(8211)+1);
        actionBar.setSubtitle(routeNum+"  "+route);
        actionBar.addActionButton(R.drawable.ic_title_maps, R.string.home_map, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the city map with this stop's id.
                Bundle extras = new Bundle();
                extras.putString("stopID",stopId);
                Intent intent = new Intent(TimetableActivity.this, CityMapActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        // The favorite's data joins transport, route number, route type, route id, stop offset and
        // stop id with semicolons.
        String data = transportType+";"+routeNum+";"+routeType+";"+routeId+";"+stopOffset+";"+stopId;
        actionBar.addFavoriteButton(database, 1, data);
        // The task is kept so onDestroy can cancel it.
        loadTask = new LoadTimetableTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the load, interrupting it if it is running, before the activity's database is
        // closed.
        loadTask.cancel(true);
        database.close();
    }



    /**
     * One page per entry of dayCodes, built from the cursor and next-departures text stored under
     * that code.
     */
    public class SectionsPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            int dayCode = (Integer)dayCodes.get(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.listview_timetable, null);
            ListView listView = (ListView) layout.findViewById(R.id.listView);
            // Hands the day's cursor to the activity's managed-cursor lifecycle.
            startManagingCursor(cursorsByDay.get(dayCode));
            TimetableCursorAdapter adapter = new TimetableCursorAdapter(TimetableActivity.this,cursorsByDay.get(dayCode));
            listView.setAdapter(adapter);
            TextView textView = (TextView) layout.findViewById(R.id.textView);
            String next = nextDepartures.get(dayCode);
            // An empty text means no departure with this day code lies after the current time.
            if (next.equals("")) {
                textView.setText(getString(R.string.no_departures_today));
            } else {
                textView.setText(getString(R.string.next_departure)+": "+next);
            }
            ((ViewPager) collection).addView(layout, 0);
            return layout;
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
            int dayCode = (Integer)dayCodes.get(position);
            // Codes outside the switch fall back to the unknown-day title; the multi-digit codes
            // list the covered weekdays, with 1 for Monday through 7 for Sunday.
            int tab = R.string.unknown_day;
            switch (dayCode) {
                case 1: tab = R.string.monday; break;
                case 2: tab = R.string.tuesday; break;
                case 3: tab = R.string.wednesday; break;
                case 4: tab = R.string.thursday; break;
                case 5: tab = R.string.friday; break;
                case 6: tab = R.string.saturday; break;
                case 7: tab = R.string.sunday; break;
                case 56: tab = R.string.friday_saturday; break;
                case 67: tab = R.string.weekend; break;
                case 123456: tab = R.string.workday_saturday; break;
                case 123457: tab = R.string.workday_sunday; break;
                case 12345: tab = R.string.workday; break;
                case 1234567: tab = R.string.everyday; break;
                case 567: tab = R.string.friday_weekend; break;
                case 367: tab = R.string.wednesday_weekend; break;
                case 1234: tab = R.string.monday_thursday; break;
            }
            return getResources().getString(tab);
        }

        @Override
        public int getCount() {
            return dayCodes.size();
        }

        @Override
        public void startUpdate(View arg0) { }

        @Override
        public void finishUpdate(View arg0) { }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) { }

        /**
         * Page state is neither saved nor restored, since restoreState ignores its input.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }



    /**
     * Binds one row per hour and colors single minutes according to the style string the load task
     * wrote.
     */
    public static final class TimetableCursorAdapter extends CursorAdapter {

        /**
         * Keeps the row's two text views in the view tag, so bindView need not look them up again.
         */
        public static final class RowHolder {
            public TextView hourView;
            public TextView minutesView;
        }

        public TimetableCursorAdapter(TimetableActivity context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = LayoutInflater.from(context).inflate(R.layout.timetable_row, parent, false);
            RowHolder holder = new RowHolder();
            holder.hourView = (TextView) v.findViewById(R.id.hour);
            holder.minutesView = (TextView) v.findViewById(R.id.minutes);
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            RowHolder holder = (RowHolder) v.getTag();

            String hour = cursor.getString(cursor.getColumnIndexOrThrow("hour"));
            String minutes = cursor.getString(cursor.getColumnIndexOrThrow("minutes"));
            String style = cursor.getString(cursor.getColumnIndexOrThrow("style"));
            holder.hourView.setText(hour);

            // Each {direction,flag,position} entry matches lazily, so several entries in one
            // string are read one by one.
            String regex = "\\{(.*?),(.*?),(.*?)\\}";
            if (style.equals("")) {
                holder.minutesView.setText(minutes);
            } else {
                // Each entry styles the two characters from its position, which are the minute's
                // digits.
                SpannableStringBuilder span = new SpannableStringBuilder(minutes);
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(style);
                while(matcher.find()) {
                    int i = Integer.parseInt(matcher.group(3));
                    // color:
                    switch (Integer.parseInt(matcher.group(1))) {
                        // Directions 1 and 2 get fixed ARGB text colors; direction 0 keeps the
                        // default color.
                        case 1: span.setSpan(new ForegroundColorSpan(0xFFFF0000), i, i + 2, spanFlags); break;
                        case 2: span.setSpan(new ForegroundColorSpan(0xFF888888), i, i + 2, spanFlags); break;
                    }
                    // bg color:
                    switch (Integer.parseInt(matcher.group(2))) {
                        // Flags 1 and 2 get fixed translucent background colors; any other flag
                        // adds none. "{1,0,4}" on " 05 20" gives "20" the direction-1 color and no
                        // background.
                        case 1: span.setSpan(new BackgroundColorSpan(0xAAFFD700), i, i + 2, spanFlags); break;
                        case 2: span.setSpan(new BackgroundColorSpan(0xAA00D700), i, i + 2, spanFlags); break;
                    }
                }
                // The SPANNABLE buffer type keeps the spans on the text.
                holder.minutesView.setText(span, TextView.BufferType.SPANNABLE);
            }

        }

    }

}
