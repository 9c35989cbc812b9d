package com.dormedex.digitallibrary;

import android.os.Handler;
import android.preference.Preference;

/**
 * On a dramebex version choice, forwards the change and then posts a sidebar reload and rebuild.
 */
class DramebexVersionPreferenceListener extends SidebarPreferenceFragment.BaseSidebarPreferenceFragment.PreferenceChangeHandler {

	final SidebarPreferenceFragment.MyDramebexSettingsFragment fragment;
	final Handler handler;
	
	DramebexVersionPreferenceListener(SidebarPreferenceFragment.MyDramebexSettingsFragment fragment, Handler handler) {
		fragment.super();
		this.fragment = fragment;
		this.handler = handler;
	}
	
	@Override
	public boolean onPreferenceChange (Preference preference, Object newValue) {
		boolean ret = super.onPreferenceChange(preference, newValue);
		// Deferred so the chosen version is stored before the reload reads it.
		handler.post(new DramebexVersionRefreshRunnable(this));
		return ret;
	}
}
