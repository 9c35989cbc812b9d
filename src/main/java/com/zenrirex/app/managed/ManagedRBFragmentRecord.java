/*
 * Parcelable back link that holds an earlier fragment weakly, along with what is needed to build
 * it again: class name, arguments, saved instance state, and the record that fragment itself
 * pointed back to. getFragment returns the live instance or builds a new one, and it registers the
 * record in that fragment's back records, which makes CustomManagedFragment detach the fragment
 * instead of removing it. Only the class name, saved state and arguments survive parcelling.
 */
package com.zenrirex.app.managed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

public class ManagedRBFragmentRecord implements Parcelable {
    /**
     * Weak, so the chain does not keep fragments alive; when the reference is cleared, getFragment
     * builds a new instance.
     */
    private WeakReference fragmentRef;
    private String fragmentClassName;
    private Fragment.SavedState savedState;
    private Bundle arguments;
    /**
     * The referenced fragment's own back link at capture time, handed to a newly built instance so
     * the chain continues; it is not parcelled.
     */
    private ManagedRBFragmentRecord previousRecord;

    /**
     * Used for a fragment known only by class; the reference holds null, so the first getFragment
     * call builds the fragment.
     */
    public ManagedRBFragmentRecord(String fragmentClassName, Bundle arguments) {
        if(fragmentClassName == null)
            throw new IllegalArgumentException();

        attachFragment(null);
        savedState = null;
        this.fragmentClassName = fragmentClassName;
        this.arguments = arguments;
    }

    /**
     * FragmentManager.saveFragmentInstanceState throws when the fragment is not currently in that
     * manager, so this constructor must run before the fragment is removed.
     */
    public ManagedRBFragmentRecord(CustomManagedFragment fragment, FragmentManager fragmentManager) {
        if(fragment == null)
            throw new IllegalArgumentException();

        fragmentClassName = fragment.getClass().getName();
        arguments = fragment.getArguments();
        savedState = fragmentManager.saveFragmentInstanceState(fragment);
        this.previousRecord = fragment.record;
        attachFragment(fragment);
    }

    private WeakReference getFragmentRef() {
        return fragmentRef;
    }
    private void attachFragment(CustomManagedFragment fragment) {
        fragmentRef = new WeakReference(fragment);
        if(fragment != null)
            fragment.addBackRecord(this);
    }
    /**
     * Removes this record from the fragment's back records but keeps the weak reference, so
     * getFragment can still return the same instance.
     */
    void unlinkFragment() {
        CustomManagedFragment lastFragment = getFragment();
        if(lastFragment != null)
            lastFragment.removeBackRecord(this);
    }

    CustomManagedFragment getFragment() {
        CustomManagedFragment fragment = null;
        if(getFragmentRef() != null)
            fragment = (CustomManagedFragment)getFragmentRef().get();
        if(fragment == null && getFragmentClassName() != null) {
            try {
                // Needs a public no-argument constructor. Checked reflection failures are printed
                // and leave the result null; a class that is not a CustomManagedFragment throws
                // ClassCastException.
                fragment = (CustomManagedFragment)Class.forName(getFragmentClassName()).newInstance();
                if(getArguments() != null)
                    fragment.setArguments(getArguments());
                // A rebuilt fragment starts from the state captured when it was left.
                if(savedState != null)
                    fragment.setInitialSavedState(savedState);
                attachFragment(fragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A live or new instance without its own record inherits previousRecord; an existing
        // record is never overwritten here.
        if(fragment != null && previousRecord != null && fragment.record == null)
            fragment.setRecord(previousRecord);
        return fragment;
    }

    Bundle getArguments() {
        return arguments;
    }
    String getFragmentClassName() {
        return fragmentClassName;
    }
    /**
     * Clearing the reference makes the next getFragment build a new instance with these arguments;
     * the saved state is still applied to it.
     */
    void setArguments(Bundle arguments) {
        this.arguments = arguments;
        if(fragmentRef != null)
            fragmentRef.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // fragmentRef and previousRecord are not written, so a restored record knows only how to
        // build its one fragment.
        out.writeString(fragmentClassName);
        out.writeParcelable(savedState, flags);
        out.writeParcelable(arguments, flags);
    }

    public static final Parcelable.Creator<ManagedRBFragmentRecord> CREATOR
            = new Parcelable.Creator<ManagedRBFragmentRecord>() {
        public ManagedRBFragmentRecord createFromParcel(Parcel in) {
            return new ManagedRBFragmentRecord(in);
        }

        public ManagedRBFragmentRecord[] newArray(int size) {
            return new ManagedRBFragmentRecord[size];
        }
    };

    /**
     * The weak reference stays null, so the first getFragment call builds a new instance.
     */
    public ManagedRBFragmentRecord(Parcel in) {
        fragmentClassName = in.readString();
        savedState = in.readParcelable(Fragment.SavedState.class.getClassLoader());
        arguments = in.readParcelable(Bundle.class.getClassLoader());
    }
}
