/*
 * Reports a change to the dramebex sync setting through the base handler, then posts a rebuild of
 * the dramebex settings page to the shared Handler.
 */
package com.dormedex.digitallibrary;

import android.os.Handler;
import android.preference.Preference;

class DramebexSyncPreferenceListener extends SidebarPreferenceFragment.BaseSidebarPreferenceFragment.PreferenceChangeHandler {

	final SidebarPreferenceFragment.MyDramebexSettingsFragment fragment;
	final Handler handler;
	
	DramebexSyncPreferenceListener(SidebarPreferenceFragment.MyDramebexSettingsFragment fragment, Handler handler) {
		fragment.super();
		this.fragment = fragment;
		this.handler = handler;
	}
	
	@Override
	public boolean onPreferenceChange (Preference preference, Object newValue) {
		boolean ret = super.onPreferenceChange(preference, newValue);
		// The rebuild is posted so it runs after the new value is stored, since the rebuild reads
		// that value.
		handler.post(new DramebexSyncRefreshRunnable(this));
		return ret;
	}
}
