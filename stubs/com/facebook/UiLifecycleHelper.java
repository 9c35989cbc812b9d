// Stand-in for the Facebook Android SDK 3 UiLifecycleHelper (com.facebook.UiLifecycleHelper): it
// keeps its status callback on whichever Session is active across the activity's lifecycle. See Session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps the status callback in Session's shared activeSessionCallbacks list, added once from
 * onCreate or onResume and removed in onDestroy; activity results go to the active session.
 */
public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        attachCallback();
    }

    public void onResume() {
        attachCallback();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null)
            session.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session.activeSessionCallbacks.remove(callback);
    }

    private void attachCallback() {
        if (callback != null && !Session.activeSessionCallbacks.contains(callback))
            Session.activeSessionCallbacks.add(callback);
    }
}
