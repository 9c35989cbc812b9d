/*
 * Exposes the managed fragment's title text, subtitle text and back-stack state under the names
 * the modules query. It also adds an empty location hook for subclasses.
 */
package com.zenrirex.app.modular;

import android.content.Context;

import com.zenrirex.app.managed.CustomManagedFragment;

/**
 * A managed fragment that tells a ModuleActivity's action-bar modules what to show: title,
 * subtitle and whether the home button goes up. Location modules call refreshLocation when a new
 * fix arrives.
 */
public abstract class ModularFragment extends CustomManagedFragment {

    /**
     * Delegates to getTitleText; a subclass can override this to show something other than the
     * managed title.
     */
    public CharSequence getTitle(Context context) {
        return getTitleText(context);
    }

    public CharSequence getSubtitle(Context context) {
        return getSubtitleText(context);
    }

    /**
     * Up is shown while the fragment has somewhere to go back to.
     */
    public boolean isHomeUpEnabled() {
        return hasBackStack();
    }

    /**
     * Called by location modules when the location changed; nothing to do by default.
     */
    public void refreshLocation() {
    }
}
