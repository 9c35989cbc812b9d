/*
 * Forwards menu and lifecycle events of a screen fragment to an AbstractLocationFragment that it
 * gets from the host activity. getCallbacks reaches it through the LocationScreen interface and
 * returns null before the fragment is attached. Each override calls that handler only when it is
 * non-null. onAttach caches the host, turns on the options menu and sets the view to be retained.
 */
package com.zenrirex.siddurlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.AppActivity;
import com.zenrirex.app.managed.CustomManagedFragment;
import app.location3.LocationScreen;
import R.AppLog;
import R.AlertHelper;

/**
 * Base for dramebex screens, sending menu and lifecycle events to the host's location handler when
 * there is one.
 */
public abstract class BaseScreenFragment extends CustomManagedFragment {

    /**
     * Host activity, set in onAttach or lazily by the getters. It stays null while the fragment is
     * detached.
     */
    protected AppActivity activity;

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, StateFlags mFlags) {
        super.onRestoreManagedState(savedInstanceState, mFlags);
        // The handler sees the restored state only after the base class has restored its own
        // managed state.
        if (getCallbacks() != null) getCallbacks().onRestoreState(this, savedInstanceState, mFlags);
    }

    protected LocationScreen getDramebexHost() {
        // The cast to LocationScreen is unconditional, so the host activity must implement it.
        if (activity == null) activity = (AppActivity) getActivity();
        return activity != null ? (LocationScreen) activity : null;
    }

    protected AbstractLocationFragment getCallbacks() {
        if (activity == null) activity = (AppActivity) getActivity();
        // Returns null only when there is no host activity yet. Otherwise it gives whatever
        // location fragment the host reports.
        return activity != null ? ((LocationScreen) activity).getLocation() : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AppActivity) getActivity();
        setHasOptionsMenu(true);
        setRetainView(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getCallbacks() != null) getCallbacks().onCreateMenu(this, menu, inflater);
    }

    @Override
    public void onDestroy() {
        // The handler is told before super.onDestroy tears the fragment down.
        if (getCallbacks() != null) getCallbacks().onFragmentDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The handler gets the first chance at the item. A true result consumes it, so the
        // superclass never sees it.
        if (getCallbacks() != null && getCallbacks().onMenuItemSelected(this, item)) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // An exception from super.onStart is logged and swallowed, so the handler notification and
        // the keyboard hiding below still run.
        try {
            super.onStart();
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        if (getCallbacks() != null) getCallbacks().onFragmentStart(this);
        if (activity != null) {
            AlertHelper.hideKeyboard(activity);
        }
    }

}
