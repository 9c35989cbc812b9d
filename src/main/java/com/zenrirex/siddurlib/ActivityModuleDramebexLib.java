/*
 * Connects a host activity to a location helper and an optional Facebook module, and keeps a saved
 * location record loaded from a content provider. The record is looked up by an id held in default
 * shared preferences. The constructor sets up the helper and loads that record, and setLocationId
 * stores a new id and reloads it. When the helper reports a fix, attached modular fragments are
 * refreshed only if there is no saved record or the record says it needs a location. The fix is
 * then passed on to the caller's listener.
 */
package com.zenrirex.siddurlib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import locationcore.LocationHelper;
import locationcore.LocationHelper.LocationSourceListener;
import locationcore.LocationHelper.LocationSourceOwner;
import locationcore.LocationHelper.LocationSourceResult;
import locationcore.LocationOptions;
import locationcore.LocationState;
import com.zenrirex.app.managed.ManagedLoader;
import com.zenrirex.app.modular.LifecycleActivityModule;
import com.zenrirex.location.ActivityModuleLocation;
import com.zenrirex.model.ModelHelper;
import com.zenrirex.modules.ActivityModuleFacebook;
import provider.SiddurContract;
import config.ApiKeyHolder;
import R.IoUtils;
import com.zenrirex.app.modular.ModularFragment;
import com.zenrirex.app.modular.ModuleActivity;

import java.util.List;

/**
 * Acts as both the listener that receives fixes and the owner that supplies options to the helper.
 */
public class ActivityModuleDramebexLib extends LifecycleActivityModule implements
        LocationSourceListener, LocationSourceOwner {

    private final ActivityModuleLocation locationModule;
    private final LocationSourceListener listener;

    /**
     * Row loaded by loadLocation, or null when no row matches the stored id; needsLocation reads
     * it.
     */
    private LocationState location;

    private final int requestCode;
    /**
     * Picks local or remote preference each time applyOptions runs.
     */
    private boolean preferLocal;

    private final ActivityModuleFacebook facebookModule;

    public ActivityModuleDramebexLib(ModuleActivity host, Bundle icicle,
                                   String apiKey, boolean useGPS, boolean preferLocal, boolean getAddress,
                                   int requestCode, String facebookAppId, LocationHelper locationSource,
                                   LocationSourceListener listener) {
        super(host);

        this.requestCode = requestCode;
        this.listener = listener;
        this.preferLocal = preferLocal;

        locationModule = new ActivityModuleLocation(host, locationSource);

        // Registering this as owner lets the helper ask applyOptions for its options; onDestroy
        // clears it again.
        locationModule.getLocationHelper()
                .setUseGps(useGPS)
                .setUseAddresses(getAddress)
                .setOwner(this);

        // The Facebook module exists only for a non-empty app id, so getFacebookModule can return
        // null.
        if (!TextUtils.isEmpty(facebookAppId)) {
            facebookModule = new ActivityModuleFacebook(host, icicle, facebookAppId);
        } else {
            facebookModule = null;
        }

        // A null key leaves whatever key the holder already has.
        if (apiKey != null) {
            ApiKeyHolder.setApiKey(apiKey);
        }

        // We will load our current location preference
        loadLocation();
    }

    public LocationHelper.LocationSourceResult getLocationResult() {
        return getLocationSource().getResult();
    }

    @Override
    public LocationOptions applyOptions(LocationOptions options) {
        if (preferLocal) {
            options.preferLocal();
        } else {
            options.preferRemote();
        }

        return options;
    }

    public String getHint(String key) {
        return null;
    }

    @Override
    public void onLocationFound(Location location, List<Address> addresses, LocationSourceResult result, boolean remote) {
        /*
            Notify every attached modular fragment of the host that the location changed
        */
        if (needsLocation() && getHost() != null) {
            // Example: a saved row with needsLocation false fails the check above, so no fragment
            // is refreshed.
            final List<Fragment> fragments = getHost().getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (final Fragment fragment : fragments) {
                    if (fragment instanceof ModularFragment && !fragment.isDetached()) {
                        ((ModularFragment) fragment).refreshLocation();
                    }
                }
            }
        }

        // Pass along onLocationFound to the supplied listener (if user passed one in)
        if (listener != null) {
            // The listener is called whether or not fragments were refreshed.
            listener.onLocationFound(location, addresses, result, remote);
        }
    }

    public void requestLocation() {
        if (getHost() != null) {
            final LocationHelper source = getLocationSource();
            // Nothing starts without a host; requestCode goes to start along with the host.
            source.start(getHost(), requestCode);
        }
    }

    public LocationState createState() {
        // Falls back to the application context when the host is gone.
        Context ctx = getHost();

        if (ctx == null) {
            ctx = getAppContext();
        }

        return new LocationState(ctx, locationModule.getLocationHelper());
    }

    public LocationState getState(boolean requestIfMissing) {
        // Example: with requestIfMissing false and a saved row whose needsLocation is false, the
        // saved row is returned. A null row or needsLocation true builds a fresh state from the
        // helper.
        if (requestIfMissing || needsLocation()) {
            Context ctx = getHost();

            if (ctx == null) {
                ctx = getAppContext();
            }

            return new LocationState(ctx, locationModule.getLocationHelper());
        }

        return location;
    }

    public LocationState getDefaultState() {
        return getState(false);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner lifecycleOwner) {
        // Drops the helper's reference to this module before the lifecycle teardown.
        getLocationSource().setOwner(null);
        super.onDestroy(lifecycleOwner);
    }

    public void setLocationId(int id) {
        PreferenceManager
                .getDefaultSharedPreferences(getAppContext())
                .edit()
                .putInt("PREF_KEY_LOCID", id)
                .apply();

        // Reloads at once so location matches the new id; apply updates the in-memory preferences
        // right away even though the disk write is asynchronous.
        loadLocation();
    }

    void loadLocation() {
        int locationId = 0;
        long longLocationId = 0;
        String args[];

        try {
            // SharedPreferences.getInt throws ClassCastException when the key holds a long, which
            // sends control to the long read below.
            locationId = PreferenceManager
                    .getDefaultSharedPreferences(getAppContext())
                    .getInt("PREF_KEY_LOCID", 0);

            args = new String[]{ Integer.toString(locationId) };
        } catch (final Exception ex) {
            longLocationId = PreferenceManager
                    .getDefaultSharedPreferences(getAppContext())
                    .getLong("PREF_KEY_LOCID", 0);

            args = new String[]{ Long.toString(longLocationId) };
        }

        // Cleared before the query so that a missing row leaves location null.
        location = null;

        final ContentResolver resolver = getAppContext().getContentResolver();
        final String where = BaseColumns._ID + " = ?";

        final Uri contentUri = SiddurContract.rb_location.getContentUri();
        // Selects rows whose _ID equals the stored id. An unset preference gives an id of 0.
        final Cursor cursor = resolver.query(contentUri, null, where, args, null);

        // Only the first matching row is used.
        if (cursor != null && cursor.moveToFirst()) {
            location = ModelHelper.fromCursor(LocationState.class, cursor);
        }

        // The cursor is closed after the read, whether or not a row matched.
        IoUtils.closeCursor(cursor);
    }

    private boolean needsLocation() {
        // True when nothing is saved or the saved row asks for a live location.
        return this.location == null || location.needsLocation;
    }

    public ActivityModuleFacebook getFacebookModule() {
        return facebookModule;
    }

    public void onLocationLoaded(LocationState t) {

    }

    protected void onLoaderReady(MenuHost menuHost, Bundle savedInstanceState, ManagedLoader.Manager mgr) {

    }

    public void addMenu(MenuHost menuHost, Menu menu, MenuInflater inflater) {

    }

    public void onShow(MenuHost menuHost) {

    }

    public boolean onMenuItemSelected(MenuHost menuHost, MenuItem item) {
        return false;
    }

    public void onHide(MenuHost menuHost) {

    }

    public LocationHelper getLocationSource() {
        // All location calls below go through the helper owned by locationModule.
        return locationModule.getLocationHelper();
    }

    public void stopLocation() {
        getLocationSource().stop();
    }

    public List<Address> getAddresses() {
        return getLocationSource().addresses();
    }
}
