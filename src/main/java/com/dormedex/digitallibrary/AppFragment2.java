/*
 * Base fragment that ties each screen to its MainActivity host and gives it a readable screen
 * title. onAttach stores the host, and getScreenTitle uses the host to ask for a fragment title.
 * The title is used for screen tracking when managed state is restored, and it is recorded as a
 * crash-report key when the fragment starts. The empty hooks are for subclasses to override.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.CrashReporter;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import com.zenrirex.app.managed.CustomManagedFragment;

public abstract class AppFragment2 extends CustomManagedFragment {
    public MainActivity mainActivity;

    @Override
    protected void onRestoreManagedState(Bundle savedState, CustomManagedFragment.StateFlags newState) {
        super.onRestoreManagedState(savedState, newState);
        this.setRetainInstance(false);
        this.setScreenTracking(true, this.getScreenTitle());
        AppLog.verbose("AppFragment", "onActivityCreated " + this.getScreenTitle());
    }

    @Override
    public String getScreenName() {
        return getScreenTitle();
    }

    public void onFirstShow() {
    }

    public void onSecondShow() {

    }

    /**
     * Asks getFragmentTitle for a title, using mainActivity as the host, and falls back to the
     * class name when the title is null or empty. Because of that fallback, callers get a
     * non-empty string.
     */
    public String getScreenTitle() {
        CharSequence title = getFragmentTitle(this.mainActivity);
        if(TextUtils.isEmpty(title)) {
            title = this.getClass().getName();
        }

        return title == null ? null : title.toString();
    }

    public void onPreferenceChanged(Preference preference, Object o) {
    }

    /** The class name of the screen now shown in the main container, or null when it is empty. */
    public String getCurrentFragmentName() {
        Object current = this.mainActivity == null ? null : this.mainActivity.getContainerFragment();
        return current == null ? null : current.getClass().getName();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity. Every
        // later use of mainActivity, including onStart, depends on this assignment.
        this.mainActivity = (MainActivity)activity;
        AppLog.verbose("AppFragment", "onAttach " + this.getScreenTitle());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        String title = this.getScreenTitle();
        AppLog.verbose("AppFragment", "onStart " + title);
        // The key name is "Screen" joined with getScreenId(), so each screen id gets its own crash
        // key, and the same title is also passed to the activity.
        CrashReporter.setCustomKey("Screen" + getScreenId(), title);
        this.mainActivity.setCrashKey(title);
    }

}
