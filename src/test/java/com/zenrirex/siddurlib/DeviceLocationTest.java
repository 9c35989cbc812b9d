/*
 * Checks that asking the host for the device's location ends with an automatic location that
 * carries the GPS fix's coordinates and a name built from the geocoder's address. Setup grants
 * both location permissions, turns on the GPS provider and plants a recent last-known fix. The
 * shadowed geocoder answers every reverse lookup with one address, so the name depends only on
 * that shadow. The test polls until the provider holds a last location and the location list is
 * non-empty, and only then reads the result.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.location.GeoLocation;
import app.location.LocationProvider;
import stubs.server.StandInServer;

/**
 * The device's location is found (Play services' fused client is not on the test device, so the
 * platform LocationManager fallback answers) and named from the geocoder's address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = DeviceLocationTest.GeocoderAtJerusalem.class)
public class DeviceLocationTest {
    /** The device's geocoder, answering with one address in Jerusalem. */
    @Implements(Geocoder.class)
    public static class GeocoderAtJerusalem {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The queried coordinates are echoed into the address, so it always matches the fix it
            // was asked about. maxResults is ignored and exactly one address is returned every
            // time.
            Address address = new Address(Locale.US);
            address.setLocality("Jerusalem");
            address.setCountryCode("IL");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    private StandInServer server;
    private SiddurTestHost host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        host = SiddurTesting.startHost(server);
        // Granted on the application's shadow before any request is made.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.7683);
        fix.setLongitude(35.2137);
        fix.setAccuracy(10f);
        // Stamped with the current time rather than left at zero, so the planted fix is as recent
        // as the request that reads it.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deviceLocationIsFoundAndNamed() {
        host.location.requestLocation();
        // Both conditions are awaited because the fix and the named location list can be filled at
        // different moments. Reading getAutoLocation before both hold could see no result.
        SiddurTesting.waitFor("device location", () -> host.location.getLocationProvider().getLastLocation() != null
                && !host.location.getLocations().isEmpty());

        GeoLocation here = host.location.getAutoLocation();
        assertEquals(31.7683, here.latitude, 1e-6);
        assertEquals(35.2137, here.longitude, 1e-6);
        // The expected name is the shadow's locality and country code joined by a space, so
        // changing either setter above changes this string.
        assertEquals("Jerusalem IL", here.name);
        assertTrue(here.inIsrael);
        // This only requires that the search has ended, whatever result it ended with.
        assertTrue(host.location.getStatus() != LocationProvider.LocationResult.SEARCHING);
    }
}
