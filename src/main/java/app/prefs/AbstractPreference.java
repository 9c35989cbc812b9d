/*
 * Reads and writes one value under a fixed key in SharedPreferences, and subclasses supply read
 * and write for their value type. The preferences come from a PrefBase store, from a bound
 * context, or from a context passed to getFrom or setWith, which bypass the bound source. A read
 * that meets a value of the wrong type falls back to the default instead of throwing. Every write
 * is applied and then reported to the store when one is bound.
 */
package app.prefs;

import R.AppLog;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;

/**
 * Allows management of preference read/write, mainly deals with setting and retrieving default values
 */
public abstract class AbstractPreference {

	private final String key;

	private SharedPreferences preferences;

	private WeakReference contextRef;

	private PrefBase store;


	/**
	 * No source is bound by this constructor, so get and set throw until bindStore or bindContext
	 * is called; getFrom and setWith still work.
	 */
	protected AbstractPreference(String key) {

		this.key = key;
		this.preferences = null;
		this.contextRef = null;
		this.store = null;
	}


	protected AbstractPreference(Context context, String key) {

		this.key = key;
		this.bindContext(context);
	}


	protected AbstractPreference(PrefBase store, String key) {

		this.key = key;
		this.bindStore(store);
	}


	private Object readValueSafely(SharedPreferences preferences, String key, Object defaultValue) {

		try {
			return read(preferences, key, defaultValue);

		} catch (ClassCastException e) {
			AppLog.logException(e);
		}

		return defaultValue;
	}


	protected abstract Object read(SharedPreferences preferences, String key, Object defaultValue);


	protected abstract void write(SharedPreferences.Editor editor, String key, Object value);


	public final Object get() {

		return getOrDefault(null);
	}


	public final Object getFrom(Context context, Object defaultValue) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		return readValueSafely(prefs, key, defaultValue);
	}


	/**
	 * Get preference value from the bound storage
	 *
	 * @param defaultValue default or fallback value
	 * @return value from storage, or defaultValue
	 */
	public final Object getOrDefault(Object defaultValue) {

		SharedPreferences prefs = getPreferences();
		return readValueSafely(prefs, key, defaultValue);
	}


	public final Object getWithFallback(Context context, Object fallbackValue) {

		Object result = getFrom(context, fallbackValue);
		return (result != null) ? result : fallbackValue;
	}


	protected SharedPreferences getPreferences() {

		// Because cached preferences are checked before the store, a context bound after bindStore
		// wins for reads and writes, while set still notifies the store. Store preferences are not
		// cached and are fetched on every call.
		if (this.preferences != null) return this.preferences;
		if (this.store != null) return this.store.getPreferences();

		if (this.contextRef == null) {
			throw new IllegalStateException("No Bound context," +
					" must set context in construct, call setContext," +
					" or pass context to set and get");
		}

		Context context = (Context) this.contextRef.get();
		if (context != null) {
			this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		// The weak reference is dropped after one resolution, and later calls rely on the cached
		// preferences.
		this.contextRef = null;
		return this.preferences;
	}


	public final void set(Object value) {

		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		write(editor, key, value);
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get that follows sees the new value.
		editor.apply();

		if (this.store != null) {
			this.store.notifyChanged(key, value);
		}
	}


	public final void setWith(Context context, Object value) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		write(editor, key, value);
		editor.apply();

		if (this.store != null) {
			this.store.notifyChanged(key, value);
		}
	}


	public final void bindStore(PrefBase store) {

		this.store = store;
		this.contextRef = null;
		this.preferences = null;
	}


	public final void bindContext(Context context) {

		// a wrapper whose base context is not attached yet is held weakly and resolved on first use
		if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() == null) {
			// Calling getDefaultSharedPreferences on such a wrapper now would fail, because a
			// ContextWrapper forwards every call to its missing base.
			contextRef = new WeakReference(context);
			this.preferences = null;

		} else {
			this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

}
