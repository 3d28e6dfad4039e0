/*
 * Supplies the filter query for stop lists: each filter request passes the typed text, as a
 * string, to searchStops on the owning task's activity database and returns its cursor.
 */
package lt.meldevan.busai;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

public final class StopFilterQueryProvider implements FilterQueryProvider {

    public final StopsActivity.LoadStopsTask owner;

    public StopFilterQueryProvider(StopsActivity.LoadStopsTask loadStopsTask) {
        owner = loadStopsTask;
    }

    @Override
    public Cursor runQuery(CharSequence str) {
        return owner.stopsActivity.db.searchStops(str.toString());
    }
}
