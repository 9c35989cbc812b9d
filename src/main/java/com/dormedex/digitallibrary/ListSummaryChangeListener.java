/*
 * Keeps a list preference's summary equal to the label of the newly chosen entry, after the base
 * handler reports the change. A value not among the entries leaves the summary unchanged; the
 * change is accepted in either case.
 */
package com.dormedex.digitallibrary;

import android.preference.ListPreference;
import android.preference.Preference;

class ListSummaryChangeListener extends SidebarPreferenceFragment.BaseSidebarPreferenceFragment.PreferenceChangeHandler {
	
	final SidebarPreferenceFragment.BaseSidebarPreferenceFragment fragment;

	ListSummaryChangeListener (SidebarPreferenceFragment.BaseSidebarPreferenceFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		super.onPreferenceChange(preference, newValue);
		ListPreference listPreference = (ListPreference) preference;
		
		int index = listPreference.findIndexOfValue((String) newValue);
		if (index >= 0 && index < listPreference.getEntries().length) {
			String newTitle = listPreference.getEntries()[index].toString();
			// Percents are doubled because ListPreference reads its summary as a format string:
			// "50%" becomes "50%%" and shows as "50%".
			if (newTitle.contains("%")) {
				newTitle = newTitle.replace("%", "%%");
			}
			
			listPreference.setSummary(newTitle);
		}
		return true;
	}

}
