package com.dormedex.digitallibrary;

/**
 * Reloads the sidebar and then rebuilds the dramebex settings page after a version change.
 */
class DramebexVersionRefreshRunnable implements Runnable {

	final DramebexVersionPreferenceListener listener;
	
	DramebexVersionRefreshRunnable (DramebexVersionPreferenceListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		// Needs the parent fragment and its main activity to still exist when the post runs.
		listener.fragment.parentFragment.getMainActivity().reloadSidebar();
		listener.fragment.buildPreferences();
	}
}
