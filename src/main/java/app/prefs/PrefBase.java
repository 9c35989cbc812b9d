/*
 * Fetches the default SharedPreferences once in the constructor and hands the same instance to
 * every bound preference through getPreferences. notifyChanged is empty here, so a write has no
 * side effect unless a subclass overrides it.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * A group of typed preferences sharing one SharedPreferences (the app's default file). Bind
 * preferences to it with their (PrefBase, key) constructor; every set through them calls
 * {@link #notifyChanged}, which subclasses override to react to changes.
 */
public abstract class PrefBase {

    private final SharedPreferences preferences;

    protected PrefBase(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /** Called after a bound preference has been written. */
    public void notifyChanged(String key, Object value) {
    }
}
