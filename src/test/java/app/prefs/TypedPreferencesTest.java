/*
 * Checks that TypedPreferences gathers puts in one editor that only commit saves, round-trips
 * bytes and doubles including NaN and negative zero, returns the default for a missing key, and
 * throws IllegalStateException when a stored int cannot be a byte.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypedPreferencesTest {

	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("typed", 0);

	@Test
	public void putsGatherInOneEditorSavedByCommit() {
		TypedPreferences typed = new TypedPreferences(prefs);
		typed.putDouble("nan", Double.NaN);
		typed.putByte("byte", (byte) -128);
		typed.putDouble("zero", -0.0);
		assertTrue(prefs.getAll().isEmpty());
		typed.commit();
		assertEquals(-128, typed.getByte("byte", (byte) 0));
		assertTrue(Double.isNaN(typed.getDouble("nan", 1)));
		// Negative zero is stored as a long holding its raw bits, which are only the sign bit,
		// Long.MIN_VALUE; reading it back keeps the sign.
		assertEquals(Long.MIN_VALUE, prefs.getLong("zero", 0));
		assertEquals(Long.MIN_VALUE, Double.doubleToRawLongBits(typed.getDouble("zero", 1)));
		assertEquals(1.5, typed.getDouble("none", 1.5), 0);
		typed.putByte("byte", (byte) 127);
		typed.commit();
		assertEquals(127, typed.getByte("byte", (byte) 0));
	}

	@Test(expected = IllegalStateException.class)
	public void storedIntOutsideTheByteRangeThrows() {
		// 200 is outside the byte range of -128 to 127.
		prefs.edit().putInt("byte", 200).commit();
		new TypedPreferences(prefs).getByte("byte", (byte) 0);
	}
}
