/*
 * On startup, initializes DeviceInfo and compares the stored version code with the current one.
 * When they differ and shouldMigrate agrees, which it does by default, onVersionChanged stores the
 * new code, so overriders must call super to persist it.
 */
package app.navigation;

import prefs.VersionPreference;

import android.app.Application;

/**
 * Initializes DeviceInfo and checks for a changed app version
 */
public abstract class BaseApplication extends Application {

	private final VersionPreference versionPref = new VersionPreference("PREF_KEY_RB_APP_VERSION");

	@Override
	public void onCreate() {
		super.onCreate();
		DeviceInfo.initialize(this);
		checkVersionChange();
	}

	private void checkVersionChange() {
		int prevVersion = versionPref.getVersion(this);
		int newVersion = DeviceInfo.versionCode;

		if (prevVersion != newVersion) {
			if (shouldMigrate(prevVersion, newVersion)) {
				onVersionChanged();
			}
		}
	}

	public boolean shouldMigrate(int prevVersion, int version) {
		return true;
	}

	protected void onVersionChanged() {
		versionPref.setVersion(this, DeviceInfo.versionCode);
	}

}
