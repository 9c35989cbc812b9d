/*
 * Robolectric tests of MapFragment, which shows the people that the get_geos call of a
 * StandInServer returns. setUp posts three geos with CloudSync.callApiSync, marks the user logged
 * in and grants both location permissions, so every test starts with three people on the server.
 * One test then denies the permissions again. The marker test hands the fragment a GoogleMap built
 * on a java.lang.reflect.Proxy from recorder, which records each addMarker call.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

import app.sync.CloudSync;
import app.sync.HttpRequest;
import com.zenrirex.web.RequestParams;
import stubs.server.StandInServer;

/**
 * The map screen counts the people the server stand-in's get_geos returns. (The markers go onto
 * Google's map, which needs Play services on the device; under Robolectric the count is what
 * shows.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapPeopleTest {
    private StandInServer server;
    private SiddurTestHost host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        host = SiddurTesting.startHost(server);
        // Three latitude, longitude and os triples; the expected count and marker places below are
        // exactly these three.
        for (String[] geo : new String[][]{{"31.77", "35.23", "android"}, {"40.71", "-74.0", "dormedex"}, {"51.5", "-0.12", "android"}}) {
            RequestParams params = new RequestParams();
            params.putString("location[latitude]", geo[0]);
            params.putString("location[longitude]", geo[1]);
            params.putString("location[os]", geo[2]);
            HttpRequest.ApiResponse reply = CloudSync.callApiSync(host, "post_geo", params);
            // callApiSync blocks until the reply arrives, so every geo is on the server before any
            // screen opens.
            assertFalse(reply.isError());
        }
        DramebexSettings.setUserLoggedIn(host, true);
        org.robolectric.Shadows.shadowOf(host.getApplication()).grantPermissions(
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refreshShowsTheServersPeopleCount() {
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, MapFragment.class, new Bundle());
        ShadowLooper.idleMainLooper();
        MapFragment map = (MapFragment) host.getContainerFragment();
        // Refresh is triggered through the menu item, and the test waits both for host.loading to
        // clear through setLoading and for the label to get text.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        SiddurTesting.waitFor("get_geos", () -> !host.loading
                && ((TextView) map.getView().findViewById(R.id.siddurlib_tv_location)).getText().length() > 0);
        String count = ((TextView) map.getView().findViewById(R.id.siddurlib_tv_location)).getText().toString();
        assertEquals("3 people currently praying (Android)", count);
    }

    /** A denied location permission is not asked for again at once, which would loop. */
    @Test
    public void deniedLocationIsNotAskedAgainAtOnce() {
        // Overrides the grant made in setUp.
        shadowOf(host.getApplication()).denyPermissions(
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, MapFragment.class, new Bundle());
        ShadowLooper.idleMainLooper();
        // The fragment's own request; its code and permissions are answered back as both denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // assertSame proves the last request is still the same object, so no new request followed
        // the denial.
        assertSame(asked, shadowOf(host).getLastRequestedPermission());
    }

    /**
     * Once Google's map is ready, the screen puts a marker on it for each person get_geos returns. The map,
     * its camera and its marker icons come from Play services, which Robolectric lacks: the test plays them
     * with proxies of their delegates that record what the screen asks of them.
     */
    @Test
    public void theMapShowsAMarkerForEachOfTheServersPeople() throws Exception {
        List<MarkerOptions> markers = new ArrayList<>();
        // Recorder proxies with no listener answer these calls with defaults, so the screen can
        // build camera updates and icons; only the map's addMarker calls are recorded.
        CameraUpdateFactory.zza(recorder(ICameraUpdateFactoryDelegate.class, null));
        BitmapDescriptorFactory.zza(recorder(com.google.android.gms.internal.maps.zze.class, null));
        // The listener keeps each MarkerOptions the screen passes to addMarker.
        GoogleMap google = new GoogleMap(recorder(IGoogleMapDelegate.class, (method, args) -> {
            if (method.equals("addMarker")) markers.add((MarkerOptions) args[0]);
        }));
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, MapFragment.class, new Bundle());
        ShadowLooper.idleMainLooper();
        ((MapFragment) host.getContainerFragment()).onMapReady(google);
        // Waits until exactly three markers have been added, idling the looper on each check as
        // well.
        SiddurTesting.waitFor("the markers", () -> {
            ShadowLooper.idleMainLooper();
            return markers.size() == 3;
        });
        List<String> places = new ArrayList<>();
        // Locale.US with two decimals gives a decimal point whatever the default locale, and
        // formats -74.0 as "-74.00".
        for (MarkerOptions marker : markers) places.add(String.format(Locale.US, "%.2f,%.2f", marker.getPosition().latitude, marker.getPosition().longitude));
        // Compared as sets, so the order of the markers doesn't matter.
        assertEquals(Set.of("31.77,35.23", "40.71,-74.00", "51.50,-0.12"), new HashSet<>(places));
    }

    /** A delegate that tells each call to the listener and answers a wrapped object, or null, false or 0. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, BiConsumer<String, Object[]> listener) {
        // Every interface method call lands here, and the reply is chosen by the method's return
        // type.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (listener != null) listener.accept(method.getName(), args);
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == IObjectWrapper.class) return ObjectWrapper.wrap(method.getName()); // an icon, a camera update
            // Other primitives get their zero by reading a new one-element array, e.g. 0 for int
            // and 0.0f for float; void and object types get null.
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }
}
