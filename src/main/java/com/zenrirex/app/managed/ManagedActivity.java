/*
 * Activity base that holds the weak references to views parked by CustomManagedFragment, which
 * registers and unregisters them itself. clearDetachedViews clears every reference, so later
 * onCreateView calls build new views. reattachTopFragment forces the container fragment to tear
 * down and rebuild its view without parking the old one.
 */
package com.zenrirex.app.managed;

import R.AppLog;

import app.navigation.BaseActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ManagedActivity extends BaseActivity {

    /**
     * Holds the same WeakReference objects the fragments keep; WeakReference does not override
     * equals, so removal matches by identity.
     */
    private ArrayList detachedViews = new ArrayList();

    void addDetachedView(WeakReference ref) {
        detachedViews.add(ref);
    }
    void removeDetachedView(WeakReference ref) {
        if(detachedViews.contains(ref))
            detachedViews.remove(ref);
    }

    /**
     * Clearing each reference, not only the list, makes a fragment's own reference return null, so
     * its onCreateView falls back to onCreateManagedView. Exceptions are logged.
     */
    public void clearDetachedViews() {
        try {
            for (WeakReference ref : ((ArrayList<WeakReference>) detachedViews)) {
                ref.clear();
            }
            detachedViews.clear();
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    public void reattachTopFragment() {
        reattachFragment(getContainerFragment());
    }

    /**
     * skipViewDetach is set on the fragment and its direct managed children, so their
     * onDestroyView does not park the old views and the attach step builds new ones. Detaching and
     * then attaching in two committed transactions forces the view to be destroyed and created
     * again. The parent manager is used when the fragment is added; otherwise the activity's
     * manager is used. Failures are ignored.
     */
    protected void reattachFragment(Fragment fragment) {
        if (fragment != null) {

            if (fragment instanceof CustomManagedFragment) {
                CustomManagedFragment customManagedFragment = (CustomManagedFragment) fragment;
                customManagedFragment.setSkipViewDetach(true);

                List childFragments = customManagedFragment.getChildFragments();
                if (childFragments != null && childFragments.size() > 0) {
                    for (Fragment child : ((List<Fragment>) childFragments)) {
                        if (child instanceof CustomManagedFragment)
                            ((CustomManagedFragment) child).setSkipViewDetach(true);
                    }
                }

            }

            FragmentManager fm = null;
            if (fragment.isAdded()) {
                try {
                    fm = fragment.getParentFragmentManager();
                }catch (Exception e) {

                }
            }
            if (fm == null)
                fm = getSupportFragmentManager();
            try {
                fm.beginTransaction().detach(fragment).commitAllowingStateLoss();
                fm.beginTransaction().attach(fragment).commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

}
