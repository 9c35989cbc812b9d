/*
 * Stores an int under a key. An absent key reads as the caller's fallback, and writing null
 * removes the key.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A signed 32-bit integer preference.
 */
public class IntPreference extends AbstractPreference {

	private int defaultValue = 0;


	public IntPreference(String key) {

		super(key);
	}


	@Override
	protected Object read(SharedPreferences preferences, String key, Object defaultValue) {

		return readInt(preferences, key, (Integer) defaultValue);
	}


	@Override
	public void write(SharedPreferences.Editor editor, String key, Object value) {

		writeInt(editor, key, (Integer) value);
	}


	protected Integer readInt(SharedPreferences preferences, String key, Integer fallback) {

		// The contains check makes get() return null for an absent key instead of 0. getInt passes
		// 0 as its fallback, so it always yields a number.
		if (preferences.contains(key)) {
			return preferences.getInt(key, fallback != null ? fallback : 0);
		}

		return fallback;
	}


	public int getInt(Context context) {

		return (Integer) getWithFallback(context, defaultValue);
	}


	public void writeInt(SharedPreferences.Editor editor, String key, Integer value) {

		if (value == null) {
			editor.remove(key);

		} else {
			editor.putInt(key, value);
		}
	}


	public IntPreference(Context context, String key) {

		super(context, key);
	}

}
