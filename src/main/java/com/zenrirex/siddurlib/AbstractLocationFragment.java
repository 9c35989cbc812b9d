/*
 * Keeps the location the screens work from. That is either a saved location row chosen by an id in
 * the default preferences, or the device's own position from a LocationController built at
 * construction. loadLocation reads the stored id and fetches that row. When no live row matches,
 * or the row is flagged automatic, getLocator builds a fresh GeoLocation on the provider instead.
 * Device fixes arrive in onLocationFound, which nudges attached BaseFragments while the device
 * position is in use and then passes the fix on to the listener given at construction.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import app.activity.ActivityObserver;
import app.db.BaseModel;
import app.location.GeoLocation;
import app.location.LocationController;
import app.location.LocationProvider;
import app.location.LocationTask;
import app.location2.PriorityLocationRequest;
import app.navigation.BaseActivity;
import app.navigation.BaseFragment;
import app.dramebex.DramebexTable;
import app.sync.CloudSync;
import com.zenrirex.app.managed.CustomManagedFragment;

import R.IoUtils;

import java.util.List;

public abstract class AbstractLocationFragment extends ActivityObserver implements LocationProvider.LocationListener2, LocationProvider.LocationCallback {
    /**
     * Fixed at construction and passed to the provider's start call by requestLocation; it is
     * separate from the preference id that setLocationId stores.
     */
    private final int locationId;
    /**
     * Outside listener that receives every fix after this class has handled it; may be null.
     */
    private final LocationProvider.LocationListener2 callback;
    private final LocationController locationProvider;
    /**
     * Saved location row loaded by loadLocation, or null when the stored id matches no live row.
     */
    private GeoLocation location;
    /**
     * Selects whether configureTask stops or starts the task it is given.
     */
    private boolean inverted;

    public AbstractLocationFragment(
            BaseActivity activity, Bundle savedInstanceState,
            String baseUrl, boolean isHighAccuracy, boolean inverted,
            boolean useNetwork, int locationId, String locatorKey,
            LocationProvider locationProviderDefault,
            LocationProvider.LocationListener2 locationListener) {
        super(activity);

        this.locationId = locationId;
        this.callback = locationListener;
        this.inverted = inverted;

        // The controller wraps the default provider; every other method here works through its
        // helper, returned by getLocationProvider.
        locationProvider = new LocationController(activity, locationProviderDefault);

        // Registers this object as the helper's callback, so the helper calls back into it until
        // onDestroy clears the callback.
        locationProvider.getLocationHelper().setHighAccuracy(isHighAccuracy).setUseNetwork(useNetwork).setCallback(this);

        TextUtils.isEmpty(locatorKey);

        // A null base URL leaves CloudSync's current setting as it is.
        if (baseUrl != null) {
            CloudSync.setBaseUrl(baseUrl);
        }

        // Loads the saved row now, so getLocator answers correctly before any fix arrives.
        loadLocation();
    }

    private boolean isLocatorCurrent() {
        // True when no saved row is loaded or the loaded row is flagged automatic; in both cases
        // the device position is the one in use.
        return location == null || location.isAuto;
    }

    public LocationTask configureTask(LocationTask path) {
        // Example: with inverted true the task gets onStop, with false it gets onStart; the same
        // task object is returned for chaining.
        if (inverted) {
            path.onStop();
        } else {
            path.onStart();
        }

        return path;
    }

    /**
     * The Play services request is left as built, apart from the accuracy chosen at construction.
     */
    @Override
    public PriorityLocationRequest buildRequest(PriorityLocationRequest request) {
        return request;
    }

    public abstract String buildPrefKey(String path);

    public void requestLocation() {
        // Without an activity there is nothing to start the request with, so the call is dropped
        // silently.
        if (this.getActivity() != null) {
            this.getLocationProvider().start(this.getActivity(), locationId);
        }
    }

    @Override
    public void onLocationFound(Location newLocation, List<? extends Address> locations, LocationProvider.LocationResult result, boolean isFinal) {
        // Other screens are nudged only while the device position is the active one.
        if (isLocatorCurrent() && getActivity() != null) {
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();

            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    // Detached fragments are skipped; each remaining BaseFragment gets
                    // onTransitionReady once per fix, final or not.
                    if (fragment instanceof BaseFragment && !fragment.isDetached()) {
                        ((BaseFragment) fragment).onTransitionReady();
                    }
                }
            }
        }

        // The listener hears every fix, whether or not the device position is in use.
        if (callback != null) {
            callback.onLocationFound(newLocation, locations, result, isFinal);
        }
    }

    /**
     * No-op hook, called by selectLocation and onLocationChanged with the locator now in force.
     */
    public void onLocationSet(GeoLocation locator) {}

    /**
     * Always builds a device-based GeoLocation, ignoring the saved choice; falls back to
     * getContext when there is no activity.
     */
    public GeoLocation createLocator() {
        Context context = getActivity();

        if (context == null) {
            context = getContext();
        }

        return new GeoLocation(context, getLocationProvider(), null);
    }

    public GeoLocation getLocator() {
        return getLocator(false);
    }

    public GeoLocation getLocator(boolean forceNew) {
        // Example: with a saved non-automatic row loaded, getLocator(false) returns that row and
        // getLocator(true) a new device-based one; with no row, both build a new object on each
        // call.
        if (forceNew || isLocatorCurrent()) {
            Context context = getActivity();

            if (context == null) {
                context = getContext();
            }

            return new GeoLocation(context, getLocationProvider(), null);
        }

        return location;
    }

    public List<Address> getLocations() {
        return getLocationProvider().getLocations();
    }

    public LocationProvider getLocationProvider() {
        return locationProvider.getLocationHelper();
    }

    /** Status of the device search (STOPPED, FAILED, SEARCHING, SUCCESS). */
    public LocationProvider.LocationResult getStatus() {
        return getLocationProvider().getResult();
    }

    /** The location the screens use: the chosen saved one, or the device's when automatic. */
    public GeoLocation getLocation() {
        return getLocator();
    }

    /** Same as getLocation; the compass and map read it for their position. */
    public GeoLocation getLastLocation() {
        return getLocator();
    }

    /** The device's location, whatever location is chosen. */
    public GeoLocation getAutoLocation() {
        return getLocator(true);
    }

    /** Picks the saved location with this row id, as the one the zmanim use. */
    public void selectLocation(int locationId) {
        // setLocationId already reloads the row, so the locator passed on reflects the new id.
        setLocationId(locationId);
        onLocationSet(getLocator());
    }

    /**
     * A location was saved or deleted (null: the list changed without naming one). When the
     * changed row is the chosen one it is loaded again.
     */
    public void onLocationChanged(GeoLocation changed) {
        // Reloads from the stored id whatever row changed; the argument is not read.
        loadLocation();
        onLocationSet(getLocator());
    }

    /**
     * Returns the same result object as getStatus.
     */
    public LocationProvider.LocationResult getLocationCallbacks() {
        return getLocationProvider().getResult();
    }

    public void stopLocationUpdates() {
        getLocationProvider().stop();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Cleared before the parent's teardown, so the helper stops calling back into this object
        // once it is destroyed.
        getLocationProvider().setCallback(null);
        super.onDestroy(owner);
    }

    protected void onRestoreState(BaseScreenFragment fragment, Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {

    }

    public void onCreateMenu(BaseScreenFragment fragment, Menu menu, MenuInflater inflater) {

    }

    public void onFragmentStart(BaseScreenFragment fragment) {

    }

    /**
     * Returning false leaves the item for other handlers.
     */
    public boolean onMenuItemSelected(BaseScreenFragment fragment, MenuItem item) {
        return false;
    }

    public void onFragmentDestroy(BaseScreenFragment fragment) {

    }

    public void setLocationId(int locationId) {
        // apply updates the in-memory preferences at once, so the loadLocation below already sees
        // the new id before the disk write finishes.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("PREF_KEY_LOCID", locationId).apply();
        loadLocation();
    }

    void loadLocation() {
        String[] args;

        // Reads the id as an int first; if that read throws, for example because it was stored as
        // a long, it is read again as a long. Either way a missing key gives 0.
        try {
            args = new String[]{
                Integer.toString(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("PREF_KEY_LOCID", 0))
            };
        } catch (Exception ex) {
            args = new String[]{
                    Long.toString(PreferenceManager.getDefaultSharedPreferences(getContext()).getLong("PREF_KEY_LOCID", 0L))
            };
        }

        // Cleared before the query, so a missing or deleted row or a null cursor leaves no
        // location. That makes the locator current.
        location = null;

        // Example: a stored id of 7 gives the argument "7", which matches row 7 only if that row
        // is not marked deleted.
        Cursor cursor = getContext().getContentResolver().query(DramebexTable.rb_location.getUri(), null, "_id = ? AND isDeleted = 0", args, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row of the result is mapped.
                location = (GeoLocation) BaseModel.fromCursor(GeoLocation.class, cursor);
            }
        }

        // Runs whether or not a row matched.
        IoUtils.closeCursor(cursor);
    }
}
