/*
 * Collects settings for one fragment change through chained setters and performs it in
 * showFragment. That method chooses the fragment manager, skips a target already in the container,
 * lets the fragments claim the animation before a default for the direction applies, tags the
 * incoming fragment, then hands the transaction to CustomManagedFragment or replaceFragment; a
 * null fragment clears the container.
 */
package app.navigation;

import R.AppLog;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.app.managed.ManagedRBFragmentRecord;

public class FragmentTransitionOptions {
    public enum TransitionDirection { FORWARD, BACK, HORIZONTAL, NONE }

    /**
     * Mutable static default; each new instance copies it when constructed.
     */
    public static TransitionDirection forwardTransition = TransitionDirection.FORWARD;
    public static TransitionDirection backTransition = TransitionDirection.BACK;

    private ManagedRBFragmentRecord fragmentRecord;
    /**
     * When null, showFragment uses the activity's support fragment manager.
     */
    private FragmentManager fragmentManager;
    /**
     * True by default, pushing the change on the back stack; false empties the back stack instead.
     */
    private boolean addToBackStack = true;
    private boolean alternateBackStack;
    private TransitionDirection transitionDirection = forwardTransition;

    public FragmentTransitionOptions() {
    }

    public ManagedRBFragmentRecord getFragmentRecord() {
        return fragmentRecord;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public TransitionDirection getTransitionDirection() {
        return transitionDirection;
    }

    /**
     * Wraps class name and arguments in a new record; like every setter, returns this for
     * chaining.
     */
    public FragmentTransitionOptions withRecord(String fragmentClass, Bundle fragmentArguments) {
        return setFragmentRecord(new ManagedRBFragmentRecord(fragmentClass, fragmentArguments));
    }

    public FragmentTransitionOptions setFragmentRecord(ManagedRBFragmentRecord fragmentRecord) {
        this.fragmentRecord = fragmentRecord;
        return this;
    }

    public FragmentTransitionOptions setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public FragmentTransitionOptions setTransitionDirection(TransitionDirection transitionDirection) {
        this.transitionDirection = transitionDirection;
        return this;
    }

    public FragmentTransitionOptions setAddToBackStack(boolean addToBackStack) {
        this.addToBackStack = addToBackStack;
        return this;
    }

    // Either fragment may handle the transition itself; otherwise the default one for the direction is used.
    private void applyTransition(BaseActivity activity,
                                 FragmentTransaction fragmentTransaction,
                                 Fragment fromFragment,
                                 Fragment toFragment) {
        // The outgoing fragment is asked first, and the incoming one only if it declines; null or
        // non-BaseFragment fragments count as declining.
        if ((fromFragment == null ||  !((fromFragment instanceof BaseFragment) &&
                ((BaseFragment) fromFragment).onBeforeTransition(activity, this, fragmentTransaction, fromFragment, toFragment)))) {
            if ((toFragment == null ||  !((toFragment instanceof BaseFragment) &&
                    ((BaseFragment) toFragment).onBeforeTransition(activity, this, fragmentTransaction, fromFragment, toFragment)))) {
                // Neither claimed it: for example BACK gives TRANSIT_FRAGMENT_CLOSE, HORIZONTAL a
                // fade and NONE no animation.
                switch (transitionDirection) {
                    case FORWARD:
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        break;
                    case BACK:
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        break;
                    case HORIZONTAL:
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        break;
                    case NONE:
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        break;
                }
            }
        }
    }

    private void replaceFragment(int containerId, BaseFragment baseFromFragment, Fragment newFragment,
                                 FragmentTransaction fragmentTransaction, FragmentManager fragmentManager) {
        // Pushes under the new fragment's tag only when it is a BaseFragment with a non-null tag;
        // with the alternate back stack on, neither branch runs.
        if (getAddToBackStack() && !getAlternateBackStack()) {
            String fragmentTag = newFragment instanceof BaseFragment ?
                    ((BaseFragment) newFragment).getFragmentTag() : null;
            if (fragmentTag != null)
                fragmentTransaction.addToBackStack(fragmentTag);
        }
        else if (!getAddToBackStack() && fragmentManager.getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the pop is queued before
            // the commit below, so it runs first.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentTransaction.replace(containerId, newFragment);
        try {
            // Permits committing after state was saved, at the risk of losing the change on
            // restore; failures are logged.
            fragmentTransaction.commitAllowingStateLoss();
        }
        catch (Exception e) {
            AppLog.error("RBFragmentTransitionOptions", e);
        }
    }

    void showFragment(BaseActivity baseActivity, int containerId, Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager() != null ? getFragmentManager() : baseActivity.getSupportFragmentManager();
        if (fragment != null) {
            Fragment prevFragment = fragmentManager.findFragmentById(containerId);
            BaseFragment baseFromFragment = prevFragment instanceof BaseFragment ? (BaseFragment) prevFragment : null;
            // A previous fragment that is not a BaseFragment counts as absent, so it takes no part
            // in transition or tagging.
            if (baseFromFragment == null || !(baseFromFragment.equals(fragment))) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Runs before the container id and tag are set, so onBeforeTransition sees the
                // incoming fragment without them.
                applyTransition(baseActivity, fragmentTransaction, baseFromFragment, fragment);

                if (fragment instanceof BaseFragment) {
                    BaseFragment baseToFragment = (BaseFragment) fragment;
                    baseToFragment.setContainerId(containerId);
                    if (baseFromFragment != null) {
                        if (getAddToBackStack()) {
                            // Tag is the outgoing fragment's screen name, or its tag with the
                            // alternate back stack; without the alternate stack replaceFragment
                            // pushes under it, naming the entry after the screen left.
                            baseToFragment.setFragmentTag(
                                    getAlternateBackStack() ? baseFromFragment.getFragmentTag() : baseFromFragment.getScreenName());
                        }
                        // Reports the incoming fragment and whether the change joins the back
                        // stack.
                        baseFromFragment.onChildTransition(baseToFragment, getAddToBackStack());
                    }
                }
                if (fragment instanceof CustomManagedFragment) {
                    // Managed fragments get the prepared transaction, transition already applied,
                    // instead of replaceFragment.
                    CustomManagedFragment.transitionFragments(this, containerId, baseFromFragment, (CustomManagedFragment) fragment,
                            fragmentTransaction, fragmentManager);
                }
                else {
                    replaceFragment(containerId, baseFromFragment, fragment, fragmentTransaction, fragmentManager);
                }
            }
            else {
                AppLog.warn("Trying to go to already active fragment");
            }
        }
        else {
            Fragment prevFragment = fragmentManager.findFragmentById(containerId);
            // Removes only an attached fragment not already being removed, animating the outgoing
            // side alone and committing with state loss allowed.
            if (prevFragment != null && prevFragment.isAdded() && !prevFragment.isRemoving()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                applyTransition(baseActivity, fragmentTransaction, prevFragment, null);
                fragmentTransaction.remove(prevFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    public boolean getAddToBackStack() {
        return addToBackStack;
    }

    public boolean getAlternateBackStack() {
        return alternateBackStack;
    }
}
