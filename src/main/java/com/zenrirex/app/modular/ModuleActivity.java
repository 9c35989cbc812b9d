/*
 * Looks up the fragment in the activity's container and returns it only when it is a
 * ModularFragment.
 */
package com.zenrirex.app.modular;

import androidx.fragment.app.Fragment;

/**
 * The activity the screen modules (action bar, drawer, billing, location, Facebook) are written
 * against: a ModularActivity whose container fragment, when it is a ModularFragment, supplies the
 * title, subtitle and home-up state.
 */
public abstract class ModuleActivity extends ModularActivity {

    /**
     * The fragment in the container, or null when the container is empty or holds a fragment that
     * is not a ModularFragment.
     */
    public ModularFragment getFragment() {
        // A container id of 0 is treated as no container, so no lookup is made.
        Fragment fragment = getContainerId() == 0 ? null
                : getSupportFragmentManager().findFragmentById(getContainerId());
        return fragment instanceof ModularFragment ? (ModularFragment) fragment : null;
    }
}
