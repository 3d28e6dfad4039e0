/*
 * Gives the text placed in a stop field for a chosen suggestion row: its name column, throwing if
 * that column is absent.
 */
package lt.meldevan.busai;

import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

public final class StopNameConverter implements SimpleCursorAdapter.CursorToStringConverter {
	@Override
	public CharSequence convertToString(final Cursor cursor) {
		final int columnIndex = cursor.getColumnIndexOrThrow("name");
		return cursor.getString(columnIndex);
	}
}
