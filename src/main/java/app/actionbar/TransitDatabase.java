/*
 * Manages a prebuilt SQLite file shipped in the app assets and copied into the app's databases
 * folder. open runs migrateDatabase, which installs the file if absent or, when its stored version
 * differs from the db_version resource, saves the favorites, recopies the asset and re-inserts
 * only favorites that still match a route. open then opens the file read-write into the database
 * field, which searchStops, getStopName and getRouteName query, so open must be called first.
 * onCreate and onUpgrade stay empty, because migrateDatabase compares the versions itself.
 */
package app.actionbar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import lt.meldevan.busaivilnius.R;

public final class TransitDatabase extends SQLiteOpenHelper {

	/**
	 * Asset name and on-disk file name, set by every constructor call from city_filename plus
	 * ".db"; being static, the last instance built sets it for all.
	 */
	public static String databaseFile;

	private static final String TABLE_STOPS = "tbl_stops";
	private static final String TABLE_LINES = "tbl_routes";
	private static final String TABLE_FAVORITES = "tbl_favorites";

	public SQLiteDatabase database;
	public final Context context;
	public final String databasePath;
	public final int[] transportColors;
	public final int databaseVersion;

	public final void copyFromAssets()
		throws IOException
	{
		InputStream input = context.getAssets().open(databaseFile);
		String outFilename = databasePath + databaseFile;
		// The folder is created first because FileOutputStream cannot create missing parent
		// directories.
		new File(databasePath).mkdirs();
		OutputStream output = new FileOutputStream(outFilename);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}
		output.flush();
		output.close();
		input.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// required implementation, but do nothing.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// required implementation, but do nothing.
	}

	public final void migrateDatabase()
	{
		String oldDatabaseFile = databasePath + databaseFile;
		File oldFile = new File(oldDatabaseFile);

		// No file yet, as on first run: copy the asset and stop, since there are no favorites to
		// keep.
		if (!oldFile.exists()) {
			installDatabase();
			return;
		}

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
			databasePath + databaseFile, null, SQLiteDatabase.OPEN_READONLY);

		// A matching version means the installed file is current and is left untouched.
		if (db.getVersion() == databaseVersion) {
			db.close();
			return;
		}

		// Favorites are held in memory because installDatabase overwrites the very file they live
		// in.
		final ArrayList<ContentValues> favorites =
			new ArrayList<ContentValues>();
		Cursor favoritesCursor = db.query(
			TABLE_FAVORITES,
			new String[] { "cat", "uri" },
			null, null, null, null, null);

		if (favoritesCursor.getCount() > 0) {
			favoritesCursor.moveToFirst();
			do {
				ContentValues cv = new ContentValues();
				// Each row becomes a ContentValues keyed cat and uri, ready to be inserted back
				// unchanged.
				DatabaseUtils.cursorRowToContentValues(favoritesCursor, cv);
				favorites.add(cv);
			} while(favoritesCursor.moveToNext());
		}

		favoritesCursor.close();
		db.close();
		installDatabase();

		db = SQLiteDatabase.openDatabase(
			oldDatabaseFile, null, SQLiteDatabase.OPEN_READWRITE);

		// Carry over only the favorites that still match a route in the new database.
		for (ContentValues favorite : favorites)
		{
			int cat = favorite.getAsInteger("cat");
			String uri = favorite.getAsString("uri");

			boolean favoriteExists = false;

			// uri is ';'-separated; category 0 needs at least two parts and category 1 at least
			// six, since those indexes are read.
			String[] routeParameters = TextUtils.split(uri, ";");

			Cursor find;

			switch (cat) {
			case 0:
				find = db.query(
					TABLE_LINES,
					new String[] { "_id" },
					"transport=? AND routenum=?",
					new String[] {
						routeParameters[0], routeParameters[1] },
					null, null, null);
				break;
			case 1:
				find = db.query(
					TABLE_LINES,
					new String[] { "_id", "routestops" },
					"transport=? AND routenum=? AND routetype=?",
					new String[] {
						routeParameters[0],
						routeParameters[1],
						routeParameters[2] },
					null, null, null);

				if (find.getCount() < 1) {
					find.close();
					find = null;
					break;
				}
				find.moveToFirst();

				String str = find.getString(
					find.getColumnIndexOrThrow("routestops"));
				// The timetable favorite survives only if its stop id still occurs in the route's
				// stop list, which is stored as ";id1;id2;".
				if (str.indexOf(";" + routeParameters[5] + ";") == -1) {
					find.close();
					find = null;
					break;
				}
				break;

			case 2:
				// A category 2 uri is a single stop id: uri 12 matches a route whose routestops
				// contains ';12;', such as ';5;12;30;'.
				find = db.query(
					TABLE_LINES,
					new String[] { "_id" },
					"routestops LIKE ?",
					new String[] { "%;" + uri + ";%" },
					null, null, null);
				break;

			default:
				// Unknown categories are not looked up and so are dropped.
				find = null;
			}

			if (find != null) {
				if (find.getCount() > 0) {
					favoriteExists = true;
				}
				find.close();
			}

			if (!favoriteExists) {
				continue;
			}
			db.insert(TABLE_FAVORITES, null, favorite);
		}
		db.close();
	}

	public final void installDatabase()
	{
		String outFilename;

		try {
			copyFromAssets();
		} catch (IOException e) {
			// Error is unchecked, so callers of open need no IOException handling and a failed
			// copy aborts the call.
			throw new Error("Error copying database");
		}
		outFilename = databasePath + databaseFile;
		SQLiteDatabase database = SQLiteDatabase.openDatabase(
			outFilename, null, SQLiteDatabase.OPEN_READWRITE);
		// The default locale drives the COLLATE LOCALIZED ordering that searchStops uses.
		database.setLocale(Locale.getDefault());
		database.setLockingEnabled(true);
		// Stamping the resource version makes the next migrateDatabase return early.
		database.setVersion(databaseVersion);
		database.close();
	}

	public final void open()
	{
		migrateDatabase();
		database = SQLiteDatabase.openDatabase(
			databasePath + databaseFile,
			null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public final synchronized void close() {
		if(database != null) {
			database.close();
		}
		super.close();
	}

	public TransitDatabase(Context context)
	{
		super(context,
			context.getResources().getString(R.string.city_filename) + ".db",
			null,
			context.getResources().getInteger(R.integer.db_version));
		this.context = context;
		TransitDatabase.databaseFile =
			context.getResources().getString(R.string.city_filename) + ".db";
		String packageName = context.getPackageName();
		// Built as data/<package>/databases/ under the system data directory; the trailing slash
		// is relied on by every path concatenation.
		databasePath =
			Environment.getDataDirectory().getAbsolutePath() +
			"/data/" + packageName + "/databases/";
		this.databaseVersion = context.getResources().getInteger(R.integer.db_version);
		this.transportColors = context.getResources().getIntArray(R.array.transport_colors);
	}

	public final Cursor searchStops(String query)
	{
		// Lowercases with Locale.US, then maps letters with diacritics to plain ones, so
		// 'Žalgirio' becomes 'zalgirio' before matching name_search.
		query = query.toLowerCase(Locale.US).
			replace('ą', 'a').
			replace('č', 'c').
			replace('ę', 'e').
			replace('ė', 'e').
			replace('į', 'i').
			replace('š', 's').
			replace('ų', 'u').
			replace('ū', 'u').
			replace('ž', 'z');

		// Substring match on name_search that skips rows whose name_search is empty, grouped by
		// name so each name appears once, sorted with the localized collator.
		return database.query(
			TABLE_STOPS,
			new String[] { "_id", "sid", "name", "street", "city" },
			"name_search like ? AND name_search != ''",
			new String[] { '%' + query + '%' },
			"name", null, "name COLLATE LOCALIZED");
	}

	public final String getStopName(String id) {
		String stopName;
		Cursor cursor =
			database.rawQuery(
				"SELECT _id, name FROM " + TABLE_STOPS + " WHERE sid=?", new String[] { id });
		// Assumes a stop with this sid exists; with no row, reading the first row throws.
		cursor.moveToFirst();
		stopName = cursor.getString(cursor.getColumnIndex("name"));
		cursor.close();
		return stopName;
	}

	public final String getRouteName(int id)
	{
		Cursor cursor = database.rawQuery(
			"SELECT _id, routename FROM " + TABLE_LINES + " WHERE _id=" + id, null);
		cursor.moveToFirst();
		String routeName = cursor.getString(1);
		cursor.close();
		return routeName;
	}
}
