package app.loader;

import R.AppLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.navigation.BaseActivity;

/**
 * Starts a loader identified by its name and restarts it only when the activity is not started,
 * the loader is reset or abandoned, or the args have changed.
 * Loader classes extend this class.
 */

public abstract class LoaderHelper {
    private CallbackAdapter callbacks;
    /**
     * Runs during field initialisation, so getLoaderName() must not depend on subclass fields. Two
     * helpers whose names share a hash code share one loader id.
     */
    private int loaderId = getLoaderName().hashCode(); // use the hashCode of the name of the Loader as the id

    private Bundle args;

    /**
     * Starts or restarts the loader. The args are held so that onCreateLoader() can create the Loader with them.
     *
     * @param activity the activity the loader belongs to
     * @param lm       the LoaderManager for the given Activity or Fragment.
     * @param args     the args used to create the loader
     */
    private void startLoader(BaseActivity activity, LoaderManager lm, Bundle args, final ResultListener resultListener) {
        // One adapter is reused for the life of this helper, so every later call only retargets it
        // at the newest activity and listener.
        if (callbacks == null) {
            callbacks = new CallbackAdapter();
        }
        callbacks.setup(activity, resultListener);

        final Loader loader = lm.getLoader(loaderId);
        if (loader == null) {
            // The args must be stored before initLoader, because onCreateLoader reads them from
            // this field and ignores the Bundle passed to it.
            this.args = args;
            AppLog.debug("LoaderHelper", "Loader null, calling initLoader");
            // A null Bundle is passed on purpose; the args travel through the field instead.
            lm.initLoader(loaderId, null, callbacks);
        } else {
            boolean restartLoader = false;

            // The checks run in order and the first match wins; only the log message differs.
            if (!activity.isStarted()) {
                AppLog.debug("LoaderHelper", "Restarting because mActivity is not started");
                restartLoader = true;
            } else if (loader.isReset()) {
                AppLog.debug("LoaderHelper", "Restarting because loader is reset");
                restartLoader = true;
            } else if (loader.isAbandoned()) {
                AppLog.debug("LoaderHelper", "Restarting because loader is abandoned");
                restartLoader = true;
            } else if (!argsEqual(this.args, args)) {
                AppLog.debug("LoaderHelper", "Restarting because args have changed");
                restartLoader = true;
            }

            // Stored before the restart so that onCreateLoader builds the new loader with the new
            // args.
            this.args = args;
            if (restartLoader) {
                lm.restartLoader(loaderId, null, callbacks);
            } else {
                AppLog.debug("LoaderHelper", "Not Restarting, calling initLoader");
                // initLoader with an existing id keeps the loader and its data and only swaps in
                // the callbacks.
                lm.initLoader(loaderId, null, callbacks);
            }
        }
    }

    /**
     * Compares bundles by content. Two nulls are equal, and one null is not. Nested bundles are
     * compared recursively.
     */
    protected boolean argsEqual(Bundle b1, Bundle b2) {
        if (b1 == null && b2 == null) {
            return true;
        }

        if (b1 == null || b2 == null) {
            return false;
        }

        // With equal sizes, checking each key of b1 is enough to find any key that exists only in
        // b2.
        if (b1.size() != b2.size()) {
            return false;
        }

        for (String key : b1.keySet()) {

            final Object v1 = b1.get(key);
            final Object v2 = b2.get(key);

            if (v1 instanceof Bundle && v2 instanceof Bundle) {
                if (!argsEqual((Bundle) v1, (Bundle) v2)) {
                    return false;
                }
                // Nested bundles are compared by content, not identity
                continue;
            }

            if (v1 == null) {
                // A null value in b1 matches only a key in b2 that is present and also null, not
                // one that is absent.
                if (v2 != null || !b2.containsKey(key)) {
                    return false;
                }
            } else if (!v1.equals(v2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates the loader with the held args and forwards the loader callbacks to the current result listener.
     */
    private class CallbackAdapter implements LoaderManager.LoaderCallbacks
    {
        private BaseActivity activity;
        private ResultListener listener;

        private void setup(BaseActivity activity, ResultListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public void deliverResult(Loader loader, Cursor cursor) {
            listener.onLoadFinished2(loader, cursor);
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Uses the held args, not the id-based args, which are always null here.
            return LoaderHelper.this.createLoader(activity, LoaderHelper.this.args);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            deliverResult(loader, (Cursor) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {
            listener.onLoaderReset(loader);
        }
    }

    public void load(Fragment fragment, Bundle args, ResultListener resultListener) {
        // A fragment that is not attached returns a null activity, and the cast needs a
        // BaseActivity.
        startLoader((BaseActivity) fragment.getActivity(), fragment.getLoaderManager(), args, resultListener);
    }

    public void saveLoaderPosition(Context context, int position) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The key includes the loader id, so each loader name keeps its own position.
        editor.putInt("PREF_KEY_POSITION_LoaderHelper_" + loaderId, position);
        editor.apply();
    }

    protected abstract String getLoaderName();

    public abstract Loader createLoader(BaseActivity activity, Bundle args);

    public interface ResultListener {
        void onLoadFinished2(Loader loader, Cursor data);

        void onLoaderReset(Loader loader);
    }

}
