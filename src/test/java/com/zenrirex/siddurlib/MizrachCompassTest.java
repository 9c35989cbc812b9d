/*
 * Robolectric tests of the angle of MizrachFragment's dial. setUp adds an accelerometer and a
 * magnetometer to the shadow SensorManager, inserts a New York row into rb_location and selects
 * it. dialFor writes the formula preference, reopens the fragment, feeds one reading from each
 * sensor straight into onSensorChanged, and returns the dial view's rotation in degrees.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import app.dramebex.DramebexTable;
import stubs.server.StandInServer;

/**
 * The Mizrach compass turns its dial toward Jerusalem from the chosen location, for the phone's
 * heading, under each of the three formulas of pref_mizrach_formula.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MizrachCompassTest {
    /**
     * Expected dial rotations at heading 0 under formulas 0 and 1; at another heading the expected
     * rotation is this value minus the heading.
     */
    private static final double NEW_YORK_GREAT_CIRCLE = 54.06;
    private static final double NEW_YORK_RHUMB_LINE = 95.80;

    private StandInServer server;
    private SiddurTestHost host;
    private Sensor accelerometer;
    private Sensor magnetometer;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        host = SiddurTesting.startHost(server);
        SensorManager sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);

        ContentValues newYork = new ContentValues();
        newYork.put("name", "New York");
        newYork.put("latitude", 40.7143);
        newYork.put("longitude", -74.006);
        newYork.put("timeZone", "America/New_York");
        Uri row = host.getContentResolver().insert(DramebexTable.rb_location.getUri(), newYork);
        // The new row's id is the last path segment of the inserted uri.
        host.location.selectLocation(Integer.parseInt(row.getLastPathSegment()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Dial rotation with the phone flat, its top pointing at the given heading (0 = north, 90 = east). */
    private float dialFor(int formula, int heading) {
        // commit stores the formula before the fragment is reopened, and each call opens a fresh
        // fragment so it reads the new value.
        PreferenceManager.getDefaultSharedPreferences(host).edit()
                .putString("pref_mizrach_formula", Integer.toString(formula)).commit();
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, MizrachFragment.class, new Bundle());
        ShadowLooper.idleMainLooper();
        MizrachFragment compass = (MizrachFragment) host.getContainerFragment();

        // Gravity straight down; the horizontal field points north, i.e. at -heading in phone axes.
        double h = Math.toRadians(heading);
        // Horizontal field components: at heading 0 the field is (0, 22) along +y, toward the
        // phone's top; at heading 90 it is (-22, 0) along -x.
        float north = 22f;
        // Both sensors are fed, accelerometer first, before the dial is read.
        compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, 0f, 9.81f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[]{(float) (-north * Math.sin(h)), (float) (north * Math.cos(h)), -42f})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        View dial = compass.getView().findViewById(R.id.compass_dial);
        // The dial must be visible, not merely rotated.
        assertEquals(View.VISIBLE, dial.getVisibility());
        return dial.getRotation();
    }

    @Test
    public void greatCircleFromNewYork() {
        assertEquals(NEW_YORK_GREAT_CIRCLE, dialFor(0, 0), 0.5);
        // Turning the phone 90° clockwise turns the dial back by 90°: 54.06 - 90 = -35.94.
        assertEquals(NEW_YORK_GREAT_CIRCLE - 90, dialFor(0, 90), 0.5);
    }

    @Test
    public void rhumbLineFromNewYork() {
        assertEquals(NEW_YORK_RHUMB_LINE, dialFor(1, 0), 0.5);
        // 95.80 - 45 = 50.80.
        assertEquals(NEW_YORK_RHUMB_LINE - 45, dialFor(1, 45), 0.5);
    }

    @Test
    public void fixedEast() {
        // Formula 2 expects due east: 90 with the phone pointing north, 0 with it pointing east.
        assertEquals(90.0, dialFor(2, 0), 0.5);
        assertEquals(0.0, dialFor(2, 90), 0.5);
    }
}
