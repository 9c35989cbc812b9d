/*
 * Keeps the host activity's action bar title, subtitle and home button in step with the current
 * fragment each time the options menu is prepared, and turns a press on the home item into up
 * navigation. An attached fragment's own title and subtitle take priority. Without them, the title
 * falls back to the stored string and then to the resource id, and the subtitle is cleared.
 */
package com.zenrirex.modules;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.app.modular.ModularActivity;

import com.zenrirex.app.modular.ModuleActivity;
import com.zenrirex.app.modular.ModularFragment;

public class ActivityModuleActionBar extends ActivityModule {
    /**
     * Fallback title, checked before titleResId and used only when the fragment gives no title.
     */
    private String title;
    /**
     * Fallback string resource; 0 means none, so no title is set from it.
     */
    private int titleResId;

    protected ActivityModuleActionBar() {
        super(null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        ModuleActivity activity = (ModuleActivity) getHost();
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        boolean titleSet = false;
        boolean subtitleSet = false;
        // Stays false when no attached fragment exists, so the home button is then hidden.
        boolean homeUpEnabled = false;
        ModularFragment fragment = activity.getFragment();
        if (fragment != null && !fragment.isDetached()) {
            CharSequence title = fragment.getTitle(activity);
            if (title != null) {
                activity.setTitle(title);
                titleSet = true;
            }
            CharSequence subtitle = fragment.getSubtitle(activity);
            if (subtitle != null) {
                if (actionBar != null) {
                    actionBar.setSubtitle(subtitle);
                    subtitleSet = true;
                }
            }
            homeUpEnabled = fragment.isHomeUpEnabled();
        }

        if (!titleSet) {
            if (title != null) {
                activity.setTitle(title);
            } else if (titleResId != 0) {
                activity.setTitle(titleResId);
            }
        }

        // The title can be set without an action bar, but the subtitle and home settings below
        // need one.
        if (actionBar == null) {
            return;
        }

        // Clears a subtitle left behind by an earlier fragment.
        if (!subtitleSet) {
            actionBar.setSubtitle(null);
        }

        if (homeUpEnabled) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ModularActivity activity = (ModuleActivity) getHost();
        // Only the home item with a live host is handled here; every other item goes to the base
        // module.
        if (item.getItemId() == android.R.id.home && activity != null) {
            activity.onSupportNavigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
