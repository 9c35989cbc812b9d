/*
 * Drives a LocationHelper from the activity lifecycle: updates start on onStart and stop on
 * onStop. Activity and permission results are forwarded to the helper. Because the parent
 * constructor can dispatch onStart before the helper field is set, that start is recorded and
 * replayed once the constructor has assigned the helper.
 */
package com.zenrirex.location;

import app.location2.LocationHelper;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.zenrirex.app.modular.ActivityModule;

import com.zenrirex.app.modular.ModuleActivity;

public class ActivityModuleLocation extends ActivityModule
{

    private final LocationHelper locationHelper;

    // Set when onStart is dispatched from the parent constructor, before the helper is assigned.
    // Deliberately has no initializer, so the value written during super() is kept.
    private boolean startPending;

    public ActivityModuleLocation(ModuleActivity activity, LocationHelper helper)
    {
        super(activity);
        locationHelper = helper;
        // Replays a start that arrived during super(), so updates begin even when the host was
        // already started.
        if (startPending)
        {
            startPending = false;
            locationHelper.startUpdates();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        locationHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner)
    {
        super.onStart(owner);
        // A null helper here means the call came from inside the parent constructor.
        if (locationHelper == null)
        {
            startPending = true;
            return;
        }
        locationHelper.startUpdates();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner)
    {
        // Updates are stopped before the parent's onStop runs, the reverse of the start order.
        locationHelper.stopUpdates();
        super.onStop(owner);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The parent's no-op is not called; results go straight to the helper.
        locationHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public LocationHelper getLocationHelper()
    {
        return locationHelper;
    }
}
