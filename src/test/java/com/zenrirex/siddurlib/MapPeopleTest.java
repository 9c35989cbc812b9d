package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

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
        for (String[] geo : new String[][]{{"31.77", "35.23", "android"}, {"40.71", "-74.0", "dormedex"}, {"51.5", "-0.12", "android"}}) {
            RequestParams params = new RequestParams();
            params.putString("location[latitude]", geo[0]);
            params.putString("location[longitude]", geo[1]);
            params.putString("location[os]", geo[2]);
            HttpRequest.ApiResponse reply = CloudSync.callApiSync(host, "post_geo", params);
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
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        SiddurTesting.waitFor("get_geos", () -> !host.loading
                && ((TextView) map.getView().findViewById(R.id.siddurlib_tv_location)).getText().length() > 0);
        String count = ((TextView) map.getView().findViewById(R.id.siddurlib_tv_location)).getText().toString();
        assertEquals("3" + host.getString(R.string._people_currently_praying_no_rb), count);
    }
}
