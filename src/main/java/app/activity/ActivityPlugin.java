/*
 * Base class for hooks that a PluginHostActivity forwards its callbacks to; creating an instance
 * both observes the host's lifecycle and enters the host's plugin list. Each hook does nothing by
 * default, and the boolean ones return false, which the host reads as not handled.
 */
package app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public abstract class ActivityPlugin extends ActivityObserver {

    public ActivityPlugin(PluginHostActivity activity) {
        super(activity);
        // Runs after super, so lifecycle observation is already in place when the host starts
        // dispatching to this plugin.
        activity.registerPlugin(this);
    }

    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) { }

    public boolean consumeBackPress() {
        return false;
    }

    public void onPluginConfigChanged(Configuration configuration) { }

    public void onPluginCreateMenu(Menu menu) { }

    public void onPluginNewIntent(Intent intent) { }

    public boolean onPluginMenuItemSelected(MenuItem item) {
        return false;
    }

    public void onPluginPostCreate(Bundle savedInstanceState) { }

    public void onPluginPrepareMenu(Menu menu) { }

    public void onPluginRequestPermissions(int requestCode, String[] permissions, int[] grantResults) { }

    public void onPluginSaveState(Bundle outState) { }

    public boolean onPluginNavigateUp() {
        return false;
    }

}
