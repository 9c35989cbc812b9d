package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;

/** The tefillin mirror opens the front camera (not the back one) and shows its preview. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TefillinMirrorTest {
    private StandInServer server;
    private SiddurTestHost host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        host = SiddurTesting.startHost(server);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // The back camera takes id 0 and the front camera takes id 1, so a fragment that simply
        // opened the first camera would report 0 and fail the id check.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The permission is granted here so that it is already in place when the test creates the
        // fragment.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
        // ShadowCamera keeps its camera list in static state, so the list is cleared to stop these
        // ids leaking into later tests.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * A renamed or retyped field named "camera" shows up as an AssertionError wrapping the
     * reflective failure, not as a null.
     */
    private static Camera openedCamera(TefillinMirrorFragment mirror) {
        try {
            java.lang.reflect.Field field = TefillinMirrorFragment.class.getDeclaredField("camera");
            field.setAccessible(true);
            return (Camera) field.get(mirror);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void opensTheFrontCameraPreview() {
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, TefillinMirrorFragment.class, new Bundle());
        // Idling the main looper runs the pending fragment transaction, so the fragment and its
        // view exist before they are read.
        ShadowLooper.idleMainLooper();
        TefillinMirrorFragment mirror = (TefillinMirrorFragment) host.getContainerFragment();

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = openedCamera(mirror);
        assertNotNull(camera);
        assertEquals(View.VISIBLE, mirror.getView().findViewById(R.id.surfaceView1).getVisibility());
        assertEquals(true, shadowOf(camera).isPreviewing());
    }
}
