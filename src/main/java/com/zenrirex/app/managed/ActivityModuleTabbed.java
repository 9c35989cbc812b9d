/*
 * Saves the current tab index and the tab records into the instance-state bundle under fixed keys.
 * Each value is written only when it is set, so a restore must treat both keys as possibly
 * missing.
 */
package com.zenrirex.app.managed;

import android.os.Bundle;
import android.util.SparseArray;

import com.zenrirex.app.modular.ActivityModule;

public class ActivityModuleTabbed extends ActivityModule
{

    private Integer currentTab;
    private SparseArray<ManagedRBFragmentRecord> tabRecords;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (currentTab != null) outState.putInt(ActivityModuleTabbed.STATE_KEY_mCurrentTab, currentTab);
        // putSparseParcelableArray requires the records to be Parcelable.
        if (tabRecords != null) outState.putSparseParcelableArray(ActivityModuleTabbed.STATE_KEY_mTabRecords, tabRecords);
    }

    // State

    private static final String STATE_KEY_mCurrentTab = "STATE_KEY_mCurrentTab";
    private static final String STATE_KEY_mTabRecords = "STATE_KEY_mTabRecords";

    protected ActivityModuleTabbed()
    {
        // A null host is passed up to ActivityModule.
        super(null);
    }
}
