/*
 * String preference bound to a context or to a PrefBase store; reading an absent key returns the
 * fallback.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefString extends AbstractPreference {

	private String defaultValue = "";


	public PrefString(Context context, String key) {

		super(context, key);
	}


	@Override
	protected Object read(SharedPreferences preferences, String key, Object defaultValue) {

		return readString(preferences, key, (String) defaultValue);
	}


	@Override
	protected void write(SharedPreferences.Editor editor, String key, Object value) {

		writeString(editor, key, (String) value);
	}


	protected String readString(SharedPreferences preferences, String key, String fallback) {

		return preferences.getString(key, fallback);
	}


	protected void writeString(SharedPreferences.Editor editor, String key, String value) {

		// SharedPreferences treats putString with null as removing the key, so set(null) clears
		// the value just as the other preference types do.
		editor.putString(key, value);
	}


	public PrefString(PrefBase store, String key) {

		super(store, key);
	}

}
