/*
 * Base class for activity modules: the constructor hooks the module into the host's lifecycle and
 * then registers it with the host. The other methods are no-op hooks a host can call for menus,
 * key and back presses, intents, results, permissions and state saving.
 */
package com.zenrirex.app.modular;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

public abstract class ActivityModule extends LifecycleActivityModule
{

    public ActivityModule(@NonNull ModuleHost host)
    {
        // The parent constructor runs first, so the lifecycle observer is added before the host
        // knows about the module.
        super(host);
        host.registerModule(this);
    }

    /**
     * Default hooks do nothing, and the boolean ones return false.
     */
    public boolean onKeyDown() { return false; }
    public void onCreate2(Bundle savedInstanceState) {}
    public void onConfigurationChanged(Configuration newConfig) {}
    public void onNewIntent(Intent intent) {}
    public void onCreateOptionsMenu(Menu menu) {}
    public void onPrepareOptionsMenu(Menu menu) {}
    public boolean onOptionsItemSelected(MenuItem item) { return false; }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    public void onSaveInstanceState(Bundle outState) {}
    public boolean onBackPressed() { return false; }
}
