package com.dormedex.digitallibrary;

/**
 * Rebuilds the dramebex settings page after a sync change, run through the Handler.
 */
class DramebexSyncRefreshRunnable implements Runnable {

	final DramebexSyncPreferenceListener listener;
	
	DramebexSyncRefreshRunnable (DramebexSyncPreferenceListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.fragment.buildPreferences();
	}
}
