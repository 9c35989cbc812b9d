/*
 * Reads and writes one int under a fixed key in the app's default shared preferences; the key is
 * chosen at construction.
 */
package prefs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * A stored app version code under one key of the default shared preferences. BaseApplication
 * compares it with the running version to detect an update.
 */
public class VersionPreference {
    private final String key;

    public VersionPreference(String key) {
        this.key = key;
    }

    /**
     * The stored version, or 0 when none was stored yet (first launch).
     */
    public int getVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    public void setVersion(Context context, int version) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // getVersion right after it already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, version).apply();
    }
}
