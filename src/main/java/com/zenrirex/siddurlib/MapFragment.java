/*
 * Shows a map with one marker per location fetched by CloudSync.getGeos, plus a text count of
 * those locations. On state restore, a user who is not logged in is sent to the sign-in screen;
 * otherwise initMap checks location permissions and, once both are granted, adds a child map
 * fragment and waits for onMapReady. onMapReady centres the camera, keeps the map and calls
 * refreshPeopleCount, which the refresh menu item and the third tap on the count text also call.
 * tapCount is shared by all three paths: three taps switch the next refresh to Android-only
 * locations, and each successful refresh resets it to zero.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.web.ApiClient;

import app.db.BaseModel;
import app.model.GeoLocation;
import app.navigation.DeviceInfo;
import app.navigation.FragmentTransitionOptions;
import app.sync.CloudSync;
import app.sync.HttpRequest;
import R.AppLog;

import java.util.List;
import java.util.Stack;

public class MapFragment extends BaseScreenFragment implements OnMapReadyCallback {

    private GoogleMap map;
    /**
     * Drains the marker stack on the main thread in timed batches; its queue is emptied before
     * each new batch and in onDestroy.
     */
    private Handler handler;
    private TextView countText;
    /**
     * Taps on the count text since the last successful refresh; at 3 or more, refreshes keep only
     * Android locations.
     */
    private int tapCount = 0;

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags stateFlags) {
        super.onRestoreManagedState(savedInstanceState, stateFlags);

        setScreenTracking(true, "Map");

        // Created once and kept across restores, so removeCallbacksAndMessages in later refreshes
        // and in onDestroy reaches every runnable posted earlier.
        if(handler == null)
            handler = new Handler();

        // Ensure user is logged in.
        if (!DramebexSettings.isUserLoggedIn(activity)) {
            // The bundle handed to SignInFragment carries this class name and this screen's own
            // arguments; setAddToBackStack(false) keeps the map screen off the back stack during
            // the switch.
            Bundle args = new Bundle();
            args.putString("ARG_KEY_BASE_FRAGMENT", MapFragment.class.getName());
            args.putBundle("ARG_KEY_BASE_FRAGMENT_ARGS", getArguments());
            args.putBoolean("ARG_KEY_HIDE_SKIP", true);
            args.putBoolean("ARG_KEY_SHOW_REQUIRED", true);
            transitionToClass(SignInFragment.class, args,
                    new FragmentTransitionOptions().setAddToBackStack(false));
        } else {
            initMap();
        }
    }

    /**
     * Below API 23, location permissions are granted at install, so the map is built at once; on
     * newer versions both coarse and fine location must be granted.
     */
    private void initMap(){
        // Request code 1 comes back through onRequestPermissionsResult, which calls initMap again
        // only when every requested permission was granted.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && (activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
                != PackageManager.PERMISSION_GRANTED ||
                activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                        != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(
                    new String[]{
                            "android.permission.ACCESS_COARSE_LOCATION",
                            "android.permission.ACCESS_FINE_LOCATION"
                    },
                    1);
        } else {
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            // countText is bound only here, after permissions are granted, so until then refresh
            // results skip the count text.
            countText = (TextView) findViewByIdSafe(R.id.siddurlib_tv_location);
            findViewByIdSafe(R.id.siddurlib_iv_icon).setVisibility(View.GONE);
            // Only the tap that brings the count to exactly 3 starts a refresh; the success path
            // then resets the count, so another three taps are needed.
            countText.setOnClickListener(view -> {
                tapCount++;
                if(tapCount == 3){
                    refreshPeopleCount();
                }
            });
            // commitAllowingStateLoss lets the child transaction go through even when initMap runs
            // from the permission callback after state has been saved.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.mapContainer, mapFragment)
                    .commitAllowingStateLoss();
            // The map library calls onMapReady on the main thread once the map is ready.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {

            // Results are logged; initMap runs again only if every permission was granted.
            boolean allGranted = grantResults.length > 0;
            for (int i = 0; i < permissions.length; i++) {
                AppLog.info("FragmentDramebexMap",
                        "Permission: " + permissions[i] + " Granted:"
                                + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    allGranted = false;
            }

            if (allGranted)
                initMap();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (googleMap == null)
            return;

        // Reached only through initMap after both location permissions are granted, which the
        // my-location layer needs.
        googleMap.setMyLocationEnabled(true);

        // getMyLocation returns null while the device has no fix yet; the camera then falls back
        // to the host's stored location, and if that is missing or partial the camera stays where
        // it is.
        Location my = googleMap.getMyLocation();
        app.location.GeoLocation location =
                getCallbacks().getLocation();
        if(my != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(my.getLatitude(), my.getLongitude())));
        else if(location != null && location.latitude != null && location.longitude != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.latitude, location.longitude)));
        // Stored after the camera is set; refreshPeopleCount uses map != null to choose between
        // drawing markers and only counting.
        this.map = googleMap;
        refreshPeopleCount();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_dramebex_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_refresh) {
            refreshPeopleCount();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshPeopleCount(){
        // Loading is cleared only on success; on error the host gets the response through
        // showRequestError instead.
        getDramebexHost().setLoading(true);
        CloudSync.getGeos(activity, new ApiClient.ResponseCallback() {
            @Override
            public void finished(ApiClient.ResponseHandler responseHandler) {
                final HttpRequest.ApiResponse response = (HttpRequest.ApiResponse) responseHandler;

                // A null host means the fragment is no longer attached, so the late response is
                // dropped.
                if(getDramebexHost() == null)
                    return;

                if(response != null && !response.hasError()){
                    // Markers are pushed here and popped by the batch runnable, so they reach the
                    // map in reverse order.
                    final Stack<MarkerOptions> markers = new Stack<>();
                    List<GeoLocation> geos = BaseModel.listFromJson(GeoLocation.class,
                            response.getJsonArray());
                    final int markerCount;
                    if(map != null){
                        // Clearing the map and cancelling any pending batch from an earlier
                        // refresh keeps old markers from being added to the cleared map.
                        map.clear();
                        handler.removeCallbacksAndMessages(null);
                        int m = 0;
                        for (GeoLocation geo : geos){
                            // Below 3 taps every location gets a marker; from 3 taps on, only
                            // Android ones do. Example: 10 locations of which 4 are Android give m
                            // = 4 after three taps.
                            if(tapCount < 3 || geo.os == GeoLocation.OperatingSystem.android) {
                                MarkerOptions marker = new MarkerOptions();
                                marker.position(new LatLng(geo.latitude, geo.longitude));
                                // Any os value other than these two cases keeps the default marker
                                // icon.
                                switch (geo.os) {
                                    case android:
                                        marker.icon(BitmapDescriptorFactory.defaultMarker(
                                                BitmapDescriptorFactory.HUE_GREEN));
                                        break;
                                    case dormedex:
                                        marker.icon(BitmapDescriptorFactory.defaultMarker(
                                                BitmapDescriptorFactory.HUE_VIOLET));
                                        break;
                                }
                                markers.push(marker);
                                m++;
                            }
                        }

                        // Each pass adds up to 100 markers and then reposts itself 500 ms later.
                        // Example: 250 markers are added at 0, 500 and 1000 ms as 100, 100 and 50,
                        // and the third pass returns once the stack is empty.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Add at most 100 markers per pass.
                                for (int i=0; i<100; i++){
                                    if(markers.isEmpty())
                                        return;
                                    MarkerOptions marker = markers.pop();
                                    map.addMarker(marker);
                                }

                                handler.postDelayed(this, 500);
                            }
                        });
                        // Counts markers queued, not markers already on the map, so the text can
                        // show the full total before batching finishes.
                        markerCount = m;
                    } else {
                        // No map yet: the same filter is applied, but only as a count.
                        if (tapCount >= 3){
                            int m = 0;
                            for (GeoLocation geo : geos){
                                if(geo.os == GeoLocation.OperatingSystem.android){
                                    m++;
                                }
                            }
                            markerCount = m;
                        } else {
                            markerCount = geos.size();
                        }
                    }

                    if (countText != null) {
                        // The package name picks which of two wordings follows the number.
                        if(DeviceInfo.packageName.contains("dormedex"))
                            countText.setText(markerCount + activity.getString(R.string._people_currently_praying_no_rb));
                        else
                            countText.setText(markerCount + activity.getString(R.string._people_currently_praying));
                    }
                    getDramebexHost().setLoading(false);
                    // Reset only after success, so a failed refresh keeps the tap count.
                    tapCount = 0;
                } else {
                    //Handle get error.
                    getDramebexHost().showRequestError(response);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // handler is null if onRestoreManagedState never ran; cancelling its queue stops the batch
        // runnable from touching the map after destroy.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public String getSubtitleText(Context context) {
        // The package name chooses between two subtitle strings.
        if(DeviceInfo.packageName.contains("dormedex"))
            return context.getString(R.string.map_of_dramebex_users);
        else
            return context.getString(R.string.map);
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Map";
    }
}
