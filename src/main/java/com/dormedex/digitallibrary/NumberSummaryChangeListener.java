/*
 * Shows a number picker's value as its summary after the base handler reports the change, and
 * always accepts the change.
 */
package com.dormedex.digitallibrary;

import android.preference.Preference;

import com.zenrirex.preference.NumberPickerDialogPreference;

class NumberSummaryChangeListener extends SidebarPreferenceFragment.BaseSidebarPreferenceFragment.PreferenceChangeHandler {

	final SidebarPreferenceFragment.BaseSidebarPreferenceFragment fragment;

	NumberSummaryChangeListener (SidebarPreferenceFragment.BaseSidebarPreferenceFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		super.onPreferenceChange(preference, value);
		// applyLayoutAndListeners sets this listener only on NumberPickerDialogPreference entries,
		// so the cast holds there.
		NumberPickerDialogPreference sizePreference = (NumberPickerDialogPreference) preference;
		sizePreference.setSummary(Integer.toString(sizePreference.getValue()));
		return true;
	}
}
