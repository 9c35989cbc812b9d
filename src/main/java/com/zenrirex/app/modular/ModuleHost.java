/*
 * Keeps a list of registered ActivityModules and forwards lifecycle, menu, key, result and
 * permission callbacks to each module in registration order. For events that can be consumed
 * (back, options item, menu key), the first module returning true stops the dispatch; otherwise
 * the superclass gets the event. Notifications go to every module, before super for most hooks and
 * after super for configuration changes and post-create. The list is cleared in onDestroy, so
 * modules must register again with a new activity instance.
 */
package com.zenrirex.app.modular;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.zenrirex.app.managed.ManagedActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity that hosts ActivityModules. A module registers itself from its constructor; the host
 * then hands it the same hooks PluginHostActivity hands its plug-ins, so one activity can carry
 * both kinds. Plug-ins are asked first (PluginHostActivity), then modules, then the fragment.
 */
public abstract class ModuleHost extends ManagedActivity {

    /**
     * Copy-on-write so a module may register while a dispatch loop is running.
     */
    private final CopyOnWriteArrayList<ActivityModule> modules = new CopyOnWriteArrayList<>();

    /**
     * Called from ActivityModule's constructor, before the subclass has set its fields, so the
     * module is only stored here and not called.
     */
    public void registerModule(ActivityModule module) {
        // Null modules and modules already in the list are ignored, so no module is dispatched to
        // twice for one event.
        if (module != null && !modules.contains(module))
            modules.add(module);
    }

    public void unregisterModule(ActivityModule module) {
        modules.remove(module);
    }

    public List<ActivityModule> getModules() {
        // A read-only view of the live list: later registrations show through it, and callers
        // cannot add or remove modules.
        return Collections.unmodifiableList(modules);
    }

    /**
     * Modules get first refusal in registration order; then the container fragment.
     */
    @Override
    protected boolean handleBackPressed() {
        for (ActivityModule module : modules) {
            if (module.onBackPressed())
                return true;
        }
        return super.handleBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every module sees every result whatever its request code, so each module must filter by
        // requestCode itself. The superclass gets the result after them.
        for (ActivityModule module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The superclass handles the change before the modules are told, the reverse of most other
        // hooks here.
        super.onConfigurationChanged(newConfig);
        for (ActivityModule module : modules) {
            module.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Module return values are ignored; the superclass's return value decides whether the menu
        // is shown.
        for (ActivityModule module : modules) {
            module.onCreateOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        for (ActivityModule module : modules) {
            // Modules see the new intent before the superclass handles it.
            module.onNewIntent(intent);
        }
        super.onNewIntent(intent);
    }

    /**
     * The first module returning true ends the dispatch; otherwise the plug-ins and the activity
     * see the item.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        for (ActivityModule module : modules) {
            if (module.onOptionsItemSelected(item))
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onCreate2 is the modules' post-create: it runs after the activity (and its plug-ins) have
     * finished their own setup.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        for (ActivityModule module : modules) {
            module.onCreate2(savedInstanceState);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (ActivityModule module : modules) {
            // As with menu creation, module return values are ignored and the superclass's return
            // value decides.
            module.onPrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        for (ActivityModule module : modules) {
            // Every module receives every permission result; each module must filter by
            // requestCode itself.
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Modules write before super saves, as plug-ins do.
        for (ActivityModule module : modules) {
            module.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * ActivityModule.onKeyDown takes no key, so it is the menu-key hook: a module returning true
     * consumes the menu key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys skip the modules and go straight to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            for (ActivityModule module : modules) {
                if (module.onKeyDown())
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Modules are dropped when the activity goes; each module also clears its own weak host
     * reference from its lifecycle observer.
     */
    @Override
    protected void onDestroy() {
        // super.onDestroy runs while the modules are still registered; clearing afterwards drops
        // this activity's references to them.
        super.onDestroy();
        modules.clear();
    }
}
