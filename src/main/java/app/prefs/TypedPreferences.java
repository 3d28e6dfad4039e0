/*
 * Stores bytes in SharedPreferences as ints and doubles as their raw long bits, queuing puts in
 * one editor created on first use. Nothing is saved until commit applies that editor and clears
 * it, and each method locks this object.
 */
package app.prefs;

import android.content.SharedPreferences;

/** @noinspection unused */
public final class TypedPreferences{

	public final SharedPreferences preferences;
	public SharedPreferences.Editor editor;
	
	public TypedPreferences(SharedPreferences preferences){
		this.preferences = preferences;
	}
	
	public synchronized byte getByte(String key, byte defValue){
		int value = preferences.getInt(key, defValue);
		if (value < -0x80 || value > 0x7F)
			throw new IllegalStateException("byte value out of range: " + value);		
		return (byte)value;
	}
	
	public synchronized double getDouble(String key, double defValue){
		// Bit conversion round-trips values exactly, including negative zero and infinities.
		return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(defValue)));
	}
	
	public synchronized void putByte(String key, byte value){
		if (editor == null)
			editor = preferences.edit();
		editor.putInt(key, value);
	}
	
	public synchronized void putDouble(String key, double value){
		if (editor == null)
			editor = preferences.edit();
		editor.putLong(key, Double.doubleToLongBits(value));
	}
	
	public synchronized void commit(){
		if (editor != null){
			editor.apply();
			editor = null;
		}
	}
}
