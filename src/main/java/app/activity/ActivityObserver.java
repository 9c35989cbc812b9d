/*
 * Binds a lifecycle observer to a PluginHostActivity: the constructor registers it on the
 * activity's Lifecycle, keeps the application context strongly and the activity only through a
 * weak reference, and onDestroy clears that reference.
 */
package app.activity;

import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;

public abstract class ActivityObserver implements DefaultLifecycleObserver {

    private final Context context;
    private final WeakReference<PluginHostActivity> activityRef;

    public ActivityObserver(PluginHostActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.context = activity.getApplicationContext();
        activity.getLifecycle().addObserver(this);
    }

    public Context getContext() {
        return context;
    }

    public PluginHostActivity getActivity() {
        // Null after onDestroy.
        return activityRef.get();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        activityRef.clear();
    }

}
