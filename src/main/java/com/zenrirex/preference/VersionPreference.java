/*
 * Read-only preference row whose summary shows DeviceInfo.versionName, set each time it is
 * attached to a preference hierarchy.
 */
package com.zenrirex.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import app.navigation.DeviceInfo;

/**
 * {@link Preference} that can be used to display current application version.
 */
public class VersionPreference extends Preference
{
    public VersionPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager)
    {
        super.onAttachedToHierarchy(preferenceManager);
        setSummary(DeviceInfo.versionName);
    }

    @Override
    public boolean isSelectable()
    {
        // Returning false keeps the row from reacting to clicks.
        return false;
    }
}
