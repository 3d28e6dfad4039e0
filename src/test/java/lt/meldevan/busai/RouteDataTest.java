package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import app.actionbar.RouteData;

import lt.meldevan.busaivilnius.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteDataTest {

	/**
	 * Three trips over three stops in the packed vilnius format. Field 0 holds 483, 124, -114 (delta << 3 | flag:
	 * 60|3, 15|4, -15|6), zigzagged to 966, 248, 227 and written as 5-bit groups + 63 (+ 0x20 before the last):
	 * first stop 240+60, +10+15, +25-15. Valid-from 2 trips, then the rest; valid-to 1, then the rest; day codes 2,
	 * then the rest. Stop 2 adds 4 to two trips, then 4+(12-5) to the rest; stop 3 adds 3 to all.
	 */
	@Test
	public void parsesPackedTimesFlagsAndRunLengthSections() {
		RouteData.ParsedTimes t = new RouteData("e]wFbF,,20260101,2,20260201,,20261231,1,20261130,,12345,2,67,,4,2,12,,3,", 0,
				RuntimeEnvironment.getApplication()).timetable;
		// Valid-to holds a run of 1 and then a run for the rest, yet it still yields one entry for
		// each trip.
		assertEquals("one valid-to a trip", 3, t.ends.size());
		// Times are stop-major: stop 1 gives 300, 325, 335. Stop 2 adds 4, 4 and 4+7=11, giving
		// 304, 329, 346. Stop 3 adds 3 to each.
		assertEquals("[300, 325, 335, 304, 329, 346, 307, 332, 349]", t.times.toString());
		assertEquals("[1, 4, 2]", t.types.toString());
		assertEquals("[20260101, 20260101, 20260201]", t.starts.toString());
		assertEquals("[20261231, 20261130, 20261130]", t.ends.toString());
		assertEquals("[12345, 12345, 67]", t.dayCodes.toString());
	}

	/** The plain format of another city: one delta a trip, '-0' marking a type 1 trip with no delta. */
	@Test
	public void parsesPlainTimesWithATypeMarkOnAZeroDelta() {
		Context app = RuntimeEnvironment.getApplication();
		Resources plain = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
			@Override
			public String getString(int id) {
				// Naming another city switches the parser to the plain format.
				return id == R.string.city_filename ? "kaunas" : super.getString(id);
			}
		};
		RouteData.ParsedTimes t = new RouteData("300,-0,15,,20260101,,20261231,,12345,", 0, new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return plain;
			}
		}).timetable;
		// 300 is the first trip. "-0" repeats 300 as a type 1 trip. 15 gives 300 + 15 = 315.
		assertEquals("[300, 300, 315]", t.times.toString());
		assertEquals("[0, 1, 0]", t.types.toString());
		// A single day-code section applies to every trip.
		assertEquals("[12345, 12345, 12345]", t.dayCodes.toString());
	}
}
