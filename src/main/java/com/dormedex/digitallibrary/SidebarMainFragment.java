/*
 * Drawer sidebar that copies each view of the activity's sidebar adapter into a scrolling linear
 * layout. Restoring managed state finds the views, creates a Handler and queues a scroll-position
 * restore. onResume then fills the layout, either at once or by reposting until the adapter
 * exists. Back and home presses close the drawer.
 */
package com.dormedex.digitallibrary;

import R.AppLog;

import R.AlertHelper;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.zenrirex.app.managed.CustomManagedFragment;

public class SidebarMainFragment extends AppFragment2 {

    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private Handler handler;
    /**
     * True once views have been built. While it is true, refills happen only when the activity
     * reports the sidebar as loaded.
     */
    private boolean adapterLoaded;

    /**
     * Each call rebuilds from scratch: old children are removed and every row is built without a
     * recycled view.
     */
    private void populateViews(ListAdapter adapter) {
        adapterLoaded = true;
        contentLayout.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            contentLayout.addView(adapter.getView(i, null, contentLayout));
        }
    }

    /**
     * Returns true after closing the drawer, so the press counts as handled here.
     */
    @Override
    public boolean isBackHandled() {
        if (mainActivity != null) {
            mainActivity.closeDrawer();
        }
        return true;
    }

    @Override
    public boolean isHomeHandled() {
        if (mainActivity != null) {
            mainActivity.closeDrawer();
        }
        return true;
    }

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags flags) {
        super.onRestoreManagedState(savedInstanceState, flags);
        scrollView = (ScrollView) findViewByIdSafe(R.id.sidebar_scroll_view);
        contentLayout = (LinearLayout) findViewByIdSafe(R.id.sidebarContentLayout);
        handler = new Handler();
        // The restore is posted to run on a later loop turn. A null bundle, as on first creation,
        // skips it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (savedInstanceState != null) {
                    AlertHelper.restoreScrollPosition(scrollView, scrollView.getId(), savedInstanceState);
                }
            }
        });
        // Reset so that the next populateWhenReady fills the newly found layout.
        adapterLoaded = false;
    }

    @Override
    protected View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sidebar_main_fragment, container, false);
    }

    @Override
    public String getScreenName() {
        return "SidebarMainFragment";
    }

    @Override
    public String getScreenTitle() {
        return "SidebarMainFragment";
    }

    public void populateWhenReady() {
        // Skips the refill when views already exist and the activity says the sidebar is not
        // loaded.
        if (adapterLoaded && !mainActivity.hasSidebarLoaded()) {
            return;
        }
        if (mainActivity.getSidebarAdapter() != null) {
            populateViews(mainActivity.getSidebarAdapter());
        } else {
            // Keep retrying until the activity has built the sidebar adapter
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity.getSidebarAdapter() != null) {
                        populateViews(mainActivity.getSidebarAdapter());
                    } else {
                        // Reposting the same runnable repeats the check on each loop turn until
                        // the adapter appears, with no limit on tries.
                        handler.post(this);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        populateWhenReady();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Errors while saving the scroll position are logged and swallowed, so the rest of the
        // state is still saved.
        try {
            if (scrollView != null) {
                AlertHelper.saveScrollPosition(scrollView, scrollView.getId(), outState);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        super.onSaveInstanceState(outState);
    }
}
