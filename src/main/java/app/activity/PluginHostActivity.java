/*
 * Activity base that forwards its callbacks to every registered ActivityPlugin in registration
 * order, some before and some after the superclass's handling. Back and up navigation run a chain
 * of plugins, then handleBackPressed or handleNavigateUp, then the superclass, stopping at the
 * first step that reports the event handled.
 */
package app.activity;

import R.AppLog;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PluginHostActivity extends AppCompatActivity {

    /**
     * Created by the first registration; copy-on-write iteration walks a snapshot, so a plugin
     * added during a dispatch misses that pass without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ActivityPlugin> plugins;
    /**
     * Set with the first registration and never reset, so it is true exactly when plugins is
     * non-null.
     */
    private boolean pluginsRegistered;

    public boolean getPluginsRegistered() {
        return pluginsRegistered;
    }

    protected abstract boolean handleBackPressed();
    protected abstract boolean handleNavigateUp();

    /**
     * Called from ActivityPlugin's constructor; duplicates are kept, so a plugin added twice
     * receives each callback twice.
     */
    void registerPlugin(ActivityPlugin plugin) {
        if (plugins == null)
            plugins = new CopyOnWriteArrayList<>();
        pluginsRegistered = true;
        plugins.add(plugin);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Plugins see the result before the superclass handles it.
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                plugin.onPluginActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        // Final, so subclasses join only through handleBackPressed; the first plugin returning
        // true ends the loop, and errors from the default handling are logged.
        boolean consumed = false;
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                if (plugin.consumeBackPress()) {
                    consumed = true;
                    break;
                }
            }
        }
        if (!consumed) {
            consumed = handleBackPressed();
        }
        if (!consumed) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Super runs first here, so plugins act after the framework's own handling.
        super.onConfigurationChanged(newConfig);
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                plugin.onPluginConfigChanged(newConfig);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Plugins may add items, but the return value comes only from the superclass.
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                plugin.onPluginCreateMenu(menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                plugin.onPluginNewIntent(intent);
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                // The first plugin handling the item returns true at once; the superclass sees it
                // only when none does.
                if (plugin.onPluginMenuItemSelected(item))
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                plugin.onPluginPostCreate(savedInstanceState);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                plugin.onPluginPrepareMenu(menu);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                plugin.onPluginRequestPermissions(requestCode, permissions, grantResults);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Plugins write into outState before the superclass saves into the same bundle; a failure
        // in that save is logged, not thrown.
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                plugin.onPluginSaveState(outState);
            }
        }

        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Same chain as onBackPressed, but returns true when a plugin or handleNavigateUp consumed
        // the event, otherwise the superclass's result.
        boolean consumed = false;
        if (getPluginsRegistered()) {
            for (ActivityPlugin plugin: plugins) {
                if (plugin.onPluginNavigateUp()) {
                    consumed = true;
                    break;
                }
            }
        }
        if (!consumed) {
            consumed = handleNavigateUp();
        }
        if (consumed)
            return true;
        else
            return super.onSupportNavigateUp();
    }

}
