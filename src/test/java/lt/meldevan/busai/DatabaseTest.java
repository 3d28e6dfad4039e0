/*
 * Checks what TransitDatabase does when the installed database file carries a different stored
 * version than the app expects. `setUp` installs the shipped file by opening and closing it once.
 * `storeOld` then edits that file directly: it adds favourites, sets the provider to 'old' and
 * stamps a chosen version. `reopen` goes back through TransitDatabase and reports the version, the
 * provider and the favourites in `_id` order. A replaced file therefore shows the shipped
 * provider, and a kept file still shows 'old'.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.actionbar.TransitDatabase;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	TransitDatabase app;

	@Before
	public void setUp() {
		Screens.freshDatabase();
		app = new TransitDatabase(RuntimeEnvironment.getApplication());
		// The open and close leave the shipped file at `databasePath`, which `storeOld` needs
		// because it opens with OPEN_READWRITE and no create flag.
		app.open();
		app.close();
	}

	@After
	public void tearDown() {
		Screens.freshDatabase();
	}

	/** Opens the installed file as an older app would have left it: with favourites, a changed provider and this version. */
	void storeOld(int version, String... favorites) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.databasePath + TransitDatabase.databaseFile, null, SQLiteDatabase.OPEN_READWRITE);
		for (String f : favorites) {
			ContentValues v = new ContentValues();
			// Each favourite is written as "cat:uri" with a one-digit category, so
			// "1:0;2;a-b;1;2;0704" stores cat 1 and uri "0;2;a-b;1;2;0704".
			v.put("cat", Integer.valueOf(f.substring(0, 1)));
			v.put("uri", f.substring(2));
			db.insert("tbl_favorites", null, v);
		}
		db.execSQL("UPDATE tbl_info SET data_provider = 'old'");
		db.setVersion(version);
		db.close();
	}

	String reopen() {
		app.open();
		String out = app.database.getVersion() + " " + app.database.compileStatement("SELECT data_provider FROM tbl_info").simpleQueryForString();
		// Ordering by `_id` makes the expected text also check that kept favourites stay in
		// insertion order.
		android.database.Cursor c = app.database.rawQuery("SELECT cat, uri FROM tbl_favorites ORDER BY _id", null);
		while (c.moveToNext()) {
			out += "\n" + c.getInt(0) + ":" + c.getString(1);
		}
		c.close();
		app.close();
		return out;
	}

	@Test
	public void otherVersionIsReplacedKeepingMatchingFavourites() {
		// One version below the app's makes the next open replace the file; of these thirteen
		// favourites only six are expected to survive.
		storeOld(app.databaseVersion - 1,
				"0:0;2", "0:1;10(iki 2026-12-31)", "0:1;2", "0:0;99",
				"1:0;2;a-b;1;2;0704", "1:1;10(iki 2026-12-31);a-b-d;7;1;0703", "1:0;2;a-x;1;2;0704", "1:0;2;a-c;3;0;0711",
				"2:0704;0706", "2:0713;0705", "2:0701;0711", "2:0712;0713", "3:0;2");
		assertEquals(app.databaseVersion + " Vilniaus viešasis transportas (sample data)"
				+ "\n0:0;2\n0:1;10(iki 2026-12-31)\n1:0;2;a-b;1;2;0704\n1:1;10(iki 2026-12-31);a-b-d;7;1;0703"
				+ "\n2:0704;0706\n2:0713;0705", reopen());
	}

	@Test
	public void sameVersionKeepsTheFileUntouched() {
		// With a matching version nothing is rewritten, so even "3:0;2", which the replacement
		// drops, is still there.
		storeOld(app.databaseVersion, "3:0;2", "0:1;2");
		assertEquals(app.databaseVersion + " old\n3:0;2\n0:1;2", reopen());
	}
}
