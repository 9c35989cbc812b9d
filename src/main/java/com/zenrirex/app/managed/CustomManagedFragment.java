/*
 * Base fragment that keeps a back chain: each fragment's record points to the fragment shown
 * before it, either as the live instance or as a class name, arguments and saved state from which
 * a new instance is built. transitionFragments links the incoming fragment to the outgoing one
 * and, in the same transaction, detaches the outgoing one while any record still points at it, or
 * removes it otherwise. With retainView set, onDestroyView parks the view with the host
 * ManagedActivity as a weak reference, and onCreateView reuses it when it is still there,
 * reporting this through isViewRestored. The record is written in onSaveInstanceState and read
 * back in onActivityCreated.
 */
package com.zenrirex.app.managed;

import R.AppLog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.navigation.BaseActivity;
import app.navigation.BaseFragment;
import app.navigation.FragmentTransitionOptions;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class CustomManagedFragment extends BaseFragment {
    /**
     * Passed to onRestoreManagedState; restored is true when onCreateView reused a parked view,
     * and retained is the value of isRetained. The private constructor means only this class
     * builds it.
     */
    public static class StateFlags {
        public boolean restored;
        public boolean retained;
        private StateFlags(boolean restored, boolean retained) {
            this.restored = restored;
            this.retained = retained;
        }
    }

    /**
     * Opt-in view reuse; while false, onDestroyView never parks the view, so onCreateView always
     * calls onCreateManagedView.
     */
    private boolean retainView = false;
    /**
     * View last returned by onCreateView; onDestroyView nulls it, so it is non-null only while a
     * view is live or between the reuse steps of onCreateView.
     */
    private View retainedView;
    /**
     * The same WeakReference instance is stored in the host's list, and removal there matches this
     * exact object, so it must not be replaced while registered.
     */
    private WeakReference detachedViewRef;
    private boolean viewRestored;
    private ManagedActivity host;
    /**
     * Records whose weak reference points at this fragment; while the list is non-empty,
     * removeFromTransaction detaches this fragment instead of removing it.
     */
    private ArrayList backRecords;
    /**
     * Looked up in onBeforeTransition by the options' transition direction; a direction with no
     * entry yields null.
     */
    private HashMap enterTransitions;
    private HashMap exitTransitions;
    /**
     * Link to the fragment shown before this one; null means this is the start of the chain.
     * Package-private so a new record can copy it as its previousRecord.
     */
    ManagedRBFragmentRecord record;
    /**
     * One-shot flag set by ManagedActivity.reattachFragment; onDestroyView reads it once and then
     * resets it.
     */
    private boolean skipViewDetach = false;
    /**
     * Set on every onDestroyView and never cleared.
     */
    private boolean hadView;

    public boolean isViewRestored() {
        return viewRestored;
    }

    /**
     * True when this instance already had a view that was torn down (it was detached and kept by
     * a back record, or reattached), so its fields still hold its state; false for a fresh
     * instance, which must restore from the saved Bundle.
     */
    public boolean isRetained() {
        return hadView;
    }

    /**
     * Title for logs and crash keys; the fragment's title text.
     */
    public CharSequence getFragmentTitle(Context context) {
        return getTitleText(context);
    }

    /**
     * Identifies the screen slot the fragment is shown in (its container).
     */
    public int getScreenId() {
        return resolveContainerId();
    }

    /**
     * Goes to the previous fragment of the back chain; false when there is none.
     */
    public boolean goBack() {
        if(record == null)
            return false;
        navigateBack();
        return true;
    }

    /**
     * Goes back to the first fragment of the back chain, removing everything in between; false
     * when this fragment is already the first.
     */
    public boolean goHome() {
        if(record == null)
            return false;
        CustomManagedFragment home = record.getFragment();
        // Follows record links until a fragment with no record. For the chain C to B to A, called
        // from C: B is taken first, then A, whose record is null, so home is A. Each getFragment
        // call may build a new instance.
        while(home != null && home.record != null) {
            CustomManagedFragment previous = home.record.getFragment();
            if(previous == null)
                break;
            home = previous;
        }
        if(home == null)
            return false;
        transitionTo(home, new FragmentTransitionOptions()
                .setTransitionDirection(FragmentTransitionOptions.backTransition)
                .setFragmentManager(getFragmentManager())
                .setAddToBackStack(false));
        return true;
    }

    /**
     * Per-direction transitions stored on the managed fragments take precedence. The exit
     * transition is set even when the lookup gives null, which clears an earlier one. The base
     * class is asked only when neither side supplied a transition.
     */
    @Override
    public boolean onBeforeTransition(BaseActivity baseActivity, FragmentTransitionOptions options, FragmentTransaction transaction, Fragment from, Fragment to) {
        boolean isOverriden = false;


        if(from != null && (from instanceof CustomManagedFragment) && ((CustomManagedFragment)from).exitTransitions != null) {
            Object transition = ((CustomManagedFragment)from).exitTransitions.get(options.getTransitionDirection());
            from.setExitTransition(transition);
            if(transition != null)
                isOverriden = true;
        }
        if(to != null && (to instanceof CustomManagedFragment) && ((CustomManagedFragment)to).enterTransitions != null) {
            Object transition = ((CustomManagedFragment)to).enterTransitions.get(options.getTransitionDirection());
            to.setEnterTransition(transition);
            if(transition != null)
                isOverriden = true;
        }


        if(!isOverriden)
            isOverriden = super.onBeforeTransition(baseActivity, options, transaction, from, to);

        return isOverriden;
    }

    /**
     * Order matters: a record given in the options is applied first. When the outgoing fragment is
     * managed and a back stack is requested without an explicit record, a new record captures that
     * fragment's saved state and registers itself in its back records. Passing to as the target
     * keeps the outgoing fragment's chain walk from removing it. For example, going back from B
     * (record pointing to A) to a detached A: B has no back records, so it unlinks from A and is
     * removed, A is skipped as the target, and A is attached.
     */
    public static void transitionFragments(FragmentTransitionOptions options, int containerId, BaseFragment from, CustomManagedFragment to, FragmentTransaction transaction, FragmentManager fragmentManager) {
        if(options.getFragmentRecord() != null)
            to.setRecord(options.getFragmentRecord());
        boolean shouldBack = false;
        if(from != null) {
            if(from instanceof CustomManagedFragment) {
                shouldBack = options.getAddToBackStack();
                if(shouldBack && options.getFragmentRecord() == null)
                    to.setRecord(new ManagedRBFragmentRecord((CustomManagedFragment)from, fragmentManager));

                ((CustomManagedFragment)from).removeFromTransaction(transaction, to);
            } else {
                AppLog.error("Transition from non CustomManagedFragment, history will be lost");
            }
        }
        // A detached fragment is one reused from the chain, so it is attached again. Otherwise add
        // keeps the outgoing fragment in the manager when a back entry was made, while replace
        // clears the container.
        if(to.isDetached()) {
            transaction.attach(to);
        } else {
            if(!shouldBack) {
                transaction.replace(containerId, to);
            } else {
                transaction.add(containerId, to);
            }
        }


        // A failed commit is logged and swallowed, so the caller gets no signal.
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
    /**
     * Takes the view out of the host's list and clears the reference, so it cannot be reused
     * afterwards. Does nothing when no view is registered.
     */
    public void unregisterDetachedView() {
        if(detachedViewRef != null) {
            if(host != null) {

                host.removeDetachedView(detachedViewRef);
            }
            detachedViewRef.clear();
            detachedViewRef = null;
        }
    }

    /**
     * Arguments of the previous fragment in the chain; null at the start of the chain.
     */
    public Bundle getBackArguments() {
        return record == null ? null : record.getArguments();
    }

    public String getBackFragmentClassName() {
        return record == null ? null : record.getFragmentClassName();
    }

    /**
     * Null when the fragment has no host or the lookup throws.
     */
    public List getChildFragments() {

        try {
            if(getHost() != null)
                return getChildFragmentManager().getFragments();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return null;
    }

    /**
     * Shows the previous fragment that getFragment returns, which may be a newly built instance;
     * the back direction is used and no new back entry is made.
     */
    public void navigateBack() {
        CustomManagedFragment fragment = record != null ? record.getFragment() : null;
        transitionTo(fragment, new FragmentTransitionOptions()
                .setTransitionDirection(FragmentTransitionOptions.backTransition)
                .setFragmentManager(getFragmentManager())
                .setAddToBackStack(false));
    }

    /**
     * Setting the arguments clears the record's weak reference, so getFragment builds a new
     * instance that gets the new arguments along with the earlier saved state, and that instance
     * is then shown.
     */
    public void updateBackArguments(Bundle arguments) {
        if(record != null)
            record.setArguments(arguments);
        CustomManagedFragment fragment = record != null ? record.getFragment() : null;
        transitionTo(fragment, new FragmentTransitionOptions()
                .setTransitionDirection(FragmentTransitionOptions.backTransition)
                .setFragmentManager(getFragmentManager())
                .setAddToBackStack(false));
    }

    /**
     * Walks back through the chain recursively and compares exact classes, so a subclass does not
     * match. For the chain D to C to B to A, popBackTo(B.class) from D checks C, recurses into C,
     * matches B, and opens B in this fragment's container. Returns false when the chain ends
     * without a match.
     */
    public boolean popBackTo(Class fragmentClass) {
        if(record == null)
            return false;
        CustomManagedFragment fragment = record.getFragment();
        if(fragment == null)
            return false;
        if(fragment.getClass().equals(fragmentClass)) {
            FragmentTransitionOptions options = new FragmentTransitionOptions()
                    .setFragmentManager(getFragmentManager())
                    .setAddToBackStack(false)
                    .setTransitionDirection(FragmentTransitionOptions.backTransition);
            if(options.getFragmentManager() == null)
                options.setFragmentManager(getFragmentManager());
            getBaseActivity().openFragment(resolveContainerId(), fragment, options);
            return true;
        }

        return fragment.popBackTo(fragmentClass);
    }

    /**
     * When a record exists, the new fragment receives this fragment's own record, so going back
     * from it leads to this fragment's predecessor instead of to this fragment.
     */
    public void navigateTo(Class fragmentClass, Bundle arguments) {
        if(record == null)
            pushFragmentClass(fragmentClass, arguments);
        else {
            FragmentTransitionOptions options = new FragmentTransitionOptions()
                    .setTransitionDirection(FragmentTransitionOptions.forwardTransition)
                    .setFragmentManager(getFragmentManager())
                    .setFragmentRecord(record);
            transitionToClass(fragmentClass, arguments, options);
        }
    }

    /**
     * Drops the predecessor's back link to this fragment and detaches or removes the predecessor
     * in a transaction that is committed right away. The record field itself is left as it is;
     * setRecord overwrites it afterwards.
     */
    void unlinkRecord() {
        if(record != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            CustomManagedFragment fragment = record.getFragment();
            record.unlinkFragment();
            if(fragment != null)
                fragment.removeFromTransaction(transaction, null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Called on every onActivityCreated, before the record is read back from savedInstanceState.
     */
    protected void onRestoreManagedState(Bundle savedInstanceState, StateFlags flags) {

    }

    /**
     * Called only when onCreateView could not reuse a parked view.
     */
    protected View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * The target is the fragment about to be shown and is never detached or removed here. A
     * fragment with no back records is removed, and its chain behind it is removed recursively
     * until the walk reaches the target. A fragment still referenced by a record is only detached,
     * so its state stays in the fragment manager. When no transaction is passed in, one is created
     * and committed here.
     */
    void removeFromTransaction(FragmentTransaction transaction, CustomManagedFragment target) {
        boolean shouldCommit = false;
        if(transaction == null) {
            transaction = getFragmentManager().beginTransaction();
            shouldCommit = true;
        }
        boolean isTarget = target != null && target.equals(this);
        boolean shouldRemove = !isTarget && (backRecords == null || backRecords.size() == 0);
        if(shouldRemove && record != null) {
            CustomManagedFragment lastFragment = record.getFragment();
            record.unlinkFragment();
            if(lastFragment != null && !lastFragment.equals(target))
                lastFragment.removeFromTransaction(transaction, target);
        }
        // A removed fragment will not get its view back, so its parked view is released.
        if(shouldRemove && getRetainView())
            unregisterDetachedView();
        if(!isTarget) {
            if (shouldRemove) {
                transaction.remove(this);
            }
            else if (!isDetached()) {
                transaction.detach(this);
            }
        }
        if(shouldCommit)
            transaction.commitAllowingStateLoss();
    }

    /**
     * The list is created on first use, and duplicates are not checked.
     */
    void addBackRecord(ManagedRBFragmentRecord record) {
        if(backRecords == null)
            backRecords = new ArrayList(1);
        backRecords.add(record);
    }

    /**
     * Replacing or clearing an existing record first unlinks the previous fragment, which may
     * remove it in a separately committed transaction.
     */
    void setRecord(ManagedRBFragmentRecord record) {
        if(this.record != null) {
            unlinkRecord();
        }
        this.record = record;
    }

    public void setSkipViewDetach(boolean skipViewDetach) {
        this.skipViewDetach = skipViewDetach;
    }

    public void setRetainView(boolean retainView) {
        this.retainView = retainView;
    }
    public boolean getRetainView() {
        return retainView;
    }

    void removeBackRecord(ManagedRBFragmentRecord record) {
        if(backRecords != null)
            backRecords.remove(record);
    }

    /**
     * Removes the view from its parent, then clears the private mParent field when the parent no
     * longer lists the view. A missing field throws, and onCreateView catches this and drops the
     * view.
     */
    private static void detachViewFromParent(View v)
            throws IllegalAccessException, NoSuchFieldException
    {
        ViewParent parent = v.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            group.removeView(v);
            parent = v.getParent();
        }
        // Clear a stale parent reference the parent no longer lists as a child
        if (parent != null && parent instanceof ViewGroup && ((ViewGroup)parent).indexOfChild(v) == -1) {
            Field parentField = View.class.getDeclaredField("mParent");
            parentField.setAccessible(true);
            parentField.set(v, null);
        }
    }

    /**
     * Depends on the record's class name, not on whether the previous instance is still alive.
     */
    @Override
    public boolean hasBackStack() {
        return getBackFragmentClassName() != null;
    }

    /**
     * Both back and up navigation go one step back through the chain when a record exists;
     * otherwise the base class decides.
     */
    @Override
    public boolean isBackHandled() {
        if(record != null) {
            navigateBack();
            return true;
        }
        return super.isBackHandled();
    }

    @Override
    public boolean isHomeHandled() {
        if(record != null) {
            navigateBack();
            return true;
        }
        return super.isHomeHandled();
    }

    /**
     * The restored record holds only a class name, saved state and arguments, so going back from
     * here builds a new instance from them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onRestoreManagedState(savedInstanceState, new StateFlags(isViewRestored(), isRetained()));

        if(savedInstanceState != null)
            record = savedInstanceState.getParcelable("STATE_KEY_BACK_FRAGMENT_RECORD");
    }

    @Override
    public void onAttach(Context context) {
        // The host is set only for a ManagedActivity; without it, onDestroyView never parks views.
        super.onAttach(context);
        if(context instanceof ManagedActivity)
            host = (ManagedActivity)getActivity();

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // The weak reference may already be cleared, which gives null. The view may still have a
        // parent if the removal posted from onDestroyView has not run yet, so it is pulled out
        // here; if it still has a parent afterwards, it is not used. The registration is dropped
        // in every case, so a parked view is handed out at most once.
        if(detachedViewRef != null) {
            try {
                retainedView = (View)detachedViewRef.get();
                if(retainedView != null) {
                    detachViewFromParent(retainedView);
                    if(retainedView.getParent() != null)
                        retainedView = null;
                }
            } catch (Exception e) {
                AppLog.logException(e);
                retainedView = null;
            }
            unregisterDetachedView();
        }
        if(retainedView != null) {
            viewRestored = true;
            return retainedView;
        }

        retainedView = onCreateManagedView(inflater, container, savedInstanceState);
        viewRestored = false;
        return retainedView;
    }
    @Override
    public void onDestroyView() {
        try {

            // Parks the view only when a host exists, retention is on, the view is not being
            // rebuilt by reattachFragment, a view exists, and the fragment is not being removed.
            if(host != null && retainView && !skipViewDetach && retainedView != null && !isRemoving()) {
                ViewParent parent = retainedView.getParent();
                if(parent != null && parent instanceof ViewManager) {

                    final ViewManager pparent = (ViewManager)parent;
                    final View viewToRemove = retainedView;
                    // Removal from the parent is deferred by posting to the view's queue;
                    // onCreateView copes with the case where this has not run yet.
                    viewToRemove.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pparent.removeView(viewToRemove);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    });

                }
                detachedViewRef = new WeakReference(retainedView);

                host.addDetachedView(detachedViewRef);
            }
        } catch (Exception e) {
            AppLog.logException(e);
            unregisterDetachedView();
        }
        // These resets run on every teardown, whether or not the view was parked.
        skipViewDetach = false;
        retainedView = null;
        hadView = true;

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key must match the one read in onActivityCreated.
        if(record != null)
            outState.putParcelable("STATE_KEY_BACK_FRAGMENT_RECORD", record);
    }
}
