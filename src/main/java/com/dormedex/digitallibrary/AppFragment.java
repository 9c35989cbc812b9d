/*
 * Base for dialog panels. It keeps a typed reference to the MainActivity host from attach until
 * detach, and shows the panel under the tag each subclass gives. A panel can be shown from an
 * activity's fragment manager or as a child of another fragment.
 */
package com.dormedex.digitallibrary;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import R.AppLog;
import app.navigation.BaseDialogFragment;

/**
 * Base of the app's dialog panels (quick navigation, learning-plan dialogs, help overlay): a
 * BaseDialogFragment that keeps its MainActivity host from onAttach and is shown under its
 * fragment tag.
 */
public abstract class AppFragment extends BaseDialogFragment {
    public MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            // `activity` stays null when the host is not a MainActivity, so subclasses must check
            // it before use.
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so a detached panel holds no reference to its old activity.
        activity = null;
    }

    /** The tag this panel is shown under in the fragment manager. */
    public abstract String getFragmentTag();

    /** Shows the panel from the activity's own fragment manager. */
    public void show(FragmentActivity host) {
        try {
            // If the fragment manager refuses, for example after the host has saved its state, the
            // error is logged under the panel's tag and the panel is not shown.
            super.show(host.getSupportFragmentManager(), getFragmentTag());
        } catch (IllegalStateException e) {
            AppLog.error(getFragmentTag(), e);
        }
    }

    /** Shows the panel as a child of another fragment. */
    public void show(Fragment parent) {
        showFragment(parent, true);
    }

    /** findViewById over this panel's view; null before the view exists. */
    public View findViewById(int id) {
        return findViewByIdSafe(id);
    }
}
