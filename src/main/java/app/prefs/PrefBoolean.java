/*
 * Boolean preference bound to a PrefBase store. Writing null removes the key, and an absent key
 * reads as the given fallback, which is null for get().
 */
package app.prefs;

import android.content.SharedPreferences;

public class PrefBoolean extends AbstractPreference {

	private boolean defaultFlag = false;


	public PrefBoolean(PrefBase store, String key) {

		super(store, key);
	}


	@Override
	protected Object read(SharedPreferences preferences, String key, Object defaultValue) {

		return readBoolean(preferences, key, (Boolean) defaultValue);
	}


	@Override
	protected void write(SharedPreferences.Editor editor, String key, Object value) {

		writeBoolean(editor, key, (Boolean) value);
	}


	protected Boolean readBoolean(SharedPreferences preferences, String key, Boolean fallback) {

		if (preferences.contains(key)) {
			// If a non-boolean value is stored under the key, getBoolean throws
			// ClassCastException, which the base class turns into the fallback.
			return preferences.getBoolean(key, fallback != null ? fallback : Boolean.FALSE);
		}

		return fallback;
	}


	protected void writeBoolean(SharedPreferences.Editor editor, String key, Boolean value) {

		if (value == null) {
			editor.remove(key);

		} else {
			editor.putBoolean(key, value);
		}
	}

}
