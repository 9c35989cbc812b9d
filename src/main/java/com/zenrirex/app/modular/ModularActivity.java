/*
 * Extends up navigation. When the inherited handling does not consume it, one entry is popped from
 * a non-empty fragment back stack; otherwise false is returned.
 */
package com.zenrirex.app.modular;

/**
 * A ModuleHost whose up navigation can be triggered by its modules (the action-bar modules call
 * onSupportNavigateUp for the home item). Up goes through plug-ins, then the container fragment's
 * own back chain (BaseActivity.handleNavigateUp); when nothing handles it and there is no back
 * stack, the activity falls back to back navigation.
 */
public abstract class ModularActivity extends ModuleHost {

    @Override
    public boolean onSupportNavigateUp() {
        if (super.onSupportNavigateUp())
            return true;
        // Only one entry is popped per up press.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
