/*
 * Shows a live preview from the device's front-facing camera, in a frame sized to the preview's
 * aspect ratio. initCamera checks the camera permission and finds the front camera, and onStart
 * then calls openCamera to open it and attach a surface callback. configureCamera sets the display
 * rotation and preview size, and startPreview then starts drawing. Two shared flags steer these
 * calls: any failure sets cameraFailed, which makes openCamera re-run initCamera on a 100 ms retry
 * through retryHandler, while previewing records a running preview. onStop releases the camera and
 * surface and clears every pending retry on retryHandler, so each start begins again from
 * openCamera(0).
 */
package com.zenrirex.siddurlib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.PreviewFrameLayout;

import java.util.List;

import R.AppLog;
import R.IntentUtils;

public class TefillinMirrorFragment extends BaseScreenFragment {
    private Camera camera;
    /**
     * Index of the first front-facing camera, or -1 when initCamera found none.
     */
    private int cameraId;
    private int cameraOrientation;
    
    private SurfaceView previewSurface;
    private SurfaceHolder surfaceHolder;
    /**
     * Created by initCamera only when a front camera exists. openCamera adds it to the holder and
     * onStop removes it.
     */
    private SurfaceHolder.Callback surfaceCallback;
    
    private PreviewFrameLayout previewFrame;
    private ImageView placeholderImage;
    private TextView permissionMessage;
    
    /**
     * Set by a permission, lookup, open or preview failure and cleared only by initCamera. While
     * it is set, openCamera retries instead of opening the camera.
     */
    private boolean cameraFailed;
    /**
     * Set once startPreview succeeds and reset by onStop. configureCamera stops a running preview
     * before changing parameters, and openCamera skips its own configure call while this is set.
     */
    private boolean previewing;
    
    /**
     * Limits the automatic permission prompt to once per fragment instance; any later prompt comes
     * only from tapping the message.
     */
    private boolean permissionRequested;
    /**
     * Created by whichever retry path needs it first, and dropped in onStop.
     */
    private Handler retryHandler;
    
    /**
     * Runs from surfaceChanged with the surface size and from openCamera with the root view's
     * size. Any exception in the steps below is only logged.
     */
    private void configureCamera (int w, int h, SurfaceHolder holder) {

        try { 
            // Give up if the camera isn't open.
            if (camera == null) {
                return;
            }

            Camera.Parameters params;

            // Stop the preview if we're in the process of changing things 
            // Can't change certain things when previewing
            if (previewing) {
                camera.stopPreview();
            }

            params = camera.getParameters();

            // Display orientation
            Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Camera.Size previewSize = params.getPreviewSize();

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            cameraOrientation = info.orientation;

            if (display.getRotation() == Surface.ROTATION_0)
            {
                // Each case adds the screen rotation to the sensor orientation (360 plus 0, 90,
                // 180 or 270) and subtracts the result from 360. For a sensor at 270 degrees and
                // ROTATION_0, (270 + 360) % 360 is 270 and (360 - 270) % 360 gives 90. At
                // ROTATION_90, (270 + 450) % 360 is 0, and the outer % 360 turns 360 into 0.
                camera.setDisplayOrientation((360 - (cameraOrientation + 360) % 360) % 360);
            }

            if (display.getRotation() == Surface.ROTATION_90)
            {
                camera.setDisplayOrientation((360 - (cameraOrientation + 450) % 360) % 360);
            }

            if (display.getRotation() == Surface.ROTATION_180)
            {
                camera.setDisplayOrientation((360 - (cameraOrientation + 540) % 360) % 360);
            }

            if (display.getRotation() == Surface.ROTATION_270)
            {
                camera.setDisplayOrientation((360 - (cameraOrientation + 630) % 360) % 360);
            }

            // Choose preview size that will fit the space provided.
            Size optimalSize = chooseOptimalPreviewSize(camera, h, w);

            // The frame's ratio follows the screen orientation; in portrait, a 1280x720 preview
            // gives 720/1280 = 0.5625.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                previewFrame.setAspectRatio((double) optimalSize.width / (double) optimalSize.height);
            }
            else {
                previewFrame.setAspectRatio((double) optimalSize.height / (double) optimalSize.width);
            }

            // Set the optimal preview size based on the chosen aspect ratio
            params.setPreviewSize(optimalSize.width, optimalSize.height);

            // Set the parameters to the camera and start the preview
            camera.setParameters(params);
            startPreview();
        }
        catch( Exception e ) {
            AppLog.logException(e);
        }
    }

    /**
     * Returns null only when the camera reports no size list. In both passes ties keep the earlier
     * size, because the comparisons use a strict less-than.
     */
    private Size chooseOptimalPreviewSize (Camera camera, int w, int h) {
        // We first attempt to find a size that matches the aspect ratio of the given
        // width and height.
        // If such a size cannot be found, we try to find a size that matches the height instead.
        double targetRatio = (double) w / h;
        
        List<Size> sizeList = camera.getParameters().getSupportedPreviewSizes();

        if (sizeList == null) {
            return null;
        }

        Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;
        double minAspectRatioDifference = Double.MAX_VALUE;

        for (Size size : sizeList) {
            double ratio = (double) size.width / size.height;
            // With a target of 1.78, 1280x720 (ratio 1.778) passes and 640x480 (ratio 1.333) is
            // skipped. minAspectRatioDifference holds the height gap of the best size so far.
            if (Math.abs(ratio - targetRatio) > 0.05) 
            {
                continue;
            }
            
            if ( Math.abs(size.height - h) < minAspectRatioDifference ) {
                minAspectRatioDifference = Math.abs(size.height - h);
                optimalSize = size;
            }
        }

        // Cannot find one that matches ratio.  Now find one which best fits the provided height.
        if (optimalSize == null) {
            // This pass runs only when no size passed the ratio test, so minDiff is still at
            // Double.MAX_VALUE when it starts.
            for (Size size : sizeList) {
                if (Math.abs(size.height - h) < minDiff) {
                    minDiff = Math.abs(size.height - h);
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }
    
    /**
     * On failure this retries every 100 ms with no limit, on retryHandler, so onStop cancels
     * it.
     */
    private void startPreview () {
        try {
            // Uses the holder field set by openCamera, not the holder passed to configureCamera.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // On success the preview and placeholder views are shown again, in case an earlier
            // failure hid them.
            previewing = true;
            
            permissionMessage.setVisibility(View.INVISIBLE);
            
            placeholderImage.setVisibility(View.VISIBLE);
            previewSurface.setVisibility(View.VISIBLE);
        }
        catch( Exception e ) {
            AppLog.logException(e);
            
            placeholderImage.setVisibility(View.GONE);
            previewSurface.setVisibility(View.GONE);
            
            // Setting cameraFailed also makes the next openCamera call take its
            // reinitialize-and-retry path.
            cameraFailed = true;
            
            if( retryHandler==null ) {
                retryHandler = new Handler();
            }

            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPreview();
                }
            }, 100);
        }
        
    }
    
    private void openCamera (final int attempt) {
        
        // While there are a lot of ways to handle lacking permissions,
        // this will stop and not try to display any view.
        if( Build.VERSION.SDK_INT>=23 ) {
            if( activity.checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED ) {
                return;
            }
        }
        
        // As a defensive strategy we'll reinitialize the
        // camera instance and try again
        if( cameraFailed ) {
            // Attempts 0 to 9 each schedule the next one, so at most ten delayed retries follow a
            // call with attempt 0. Each retry runs initCamera first, which clears cameraFailed
            // when permission is granted and a front camera is found, so the retried openCamera
            // can reach Camera.open.
            if( attempt<10 ) {
                if( retryHandler==null ) {
                    retryHandler = new Handler();
                }
                
                final int newAttempt = attempt + 1;
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initCamera();
                        openCamera(newAttempt);
                    }
                }, 100);
            }
            return;
        }
        
        AppLog.debug("CAM");

        try {
            // Camera.open throws when the camera cannot be connected, for example while another
            // client holds it. The catch below hides the preview and schedules a retry.
            camera = Camera.open(cameraId);
            permissionMessage.setVisibility(View.INVISIBLE);
            placeholderImage.setVisibility(View.VISIBLE);
            previewSurface.setVisibility(View.VISIBLE);
        }
        catch( final Exception e ) {
            e.printStackTrace();

            if (camera != null) {
                camera.stopPreview();
                camera.release();
            }

            placeholderImage.setVisibility(View.GONE);
            previewSurface.setVisibility(View.GONE);
            
            cameraFailed = true;
            
            // Because cameraFailed is now set, the retried call lands in the branch above, which
            // runs initCamera and then tries again with the attempt count raised once more.
            if( attempt < 10) {
                if( retryHandler==null ) {
                    retryHandler = new Handler();
                }
                
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openCamera(attempt + 1);
                    }
                }, 100);
            }
            
            return;
        }

        // Registering the callback lets surfaceChanged call configureCamera with the real surface
        // size whenever the surface is created or resized.
        surfaceHolder = previewSurface.getHolder();
            
        if (surfaceHolder != null && surfaceCallback != null) {
            surfaceHolder.addCallback(surfaceCallback);
                
            // If the view is already laid out and no preview is running, the camera is configured
            // at once with the root view's size instead of waiting for surfaceChanged.
            View rootView = getView();
            if( rootView!=null && camera!=null ) {
                if( !previewing ) {
                    if( surfaceHolder!=null ) {
                        configureCamera(rootView.getWidth(), rootView.getHeight(), surfaceHolder);
                    }
                }
            }
        }
    }
    
    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags flags) {
        super.onRestoreManagedState(savedInstanceState, flags);
        
    	setScreenTracking(true, "Tefillin Mirror");
        
        // View fields are looked up only on a fresh creation; a restored state keeps the existing
        // references. initCamera runs in both cases.
        if( !flags.restored ) {
            permissionMessage = (TextView) findViewByIdSafe(R.id.text1);
            placeholderImage = (ImageView) findViewByIdSafe(R.id.imageView1);
            previewSurface = (SurfaceView) findViewByIdSafe(R.id.surfaceView1);
            previewFrame = (PreviewFrameLayout) findViewByIdSafe(R.id.previewFrame);
        }
        
        initCamera();
    }
    
    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tefillin_mirror, container, false);
    }
                
    @Override
    public String getSubtitleText(Context context) {
        return context.getString(R.string.tefillin_mirror);
    }
    
    public void initCamera () {
        AppLog.debug("INIT");
        // Without permission, the message doubles as a button that asks again with request code 1,
        // which onRequestPermissionsResult handles.
        if( Build.VERSION.SDK_INT>=23 && activity.checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED ) {
            cameraFailed = true;
            
            if( !permissionRequested ) {
                permissionRequested = true;
                requestPermissions(new String[] { Manifest.permission.CAMERA}, 1);
            }
            
            permissionMessage.setVisibility(View.VISIBLE);
            permissionMessage.setText(R.string.no_camera_permission_tap_to_request);
            permissionMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissions(new String[] { Manifest.permission.CAMERA}, 1);
                }
            });
            placeholderImage.setVisibility(View.GONE);
            previewSurface.setVisibility(View.GONE);

            return;
        }
        // With permission granted, the message loses its click handler and is hidden, and
        // cameraFailed is reset before the camera search.
        permissionMessage.setOnClickListener(null);
        permissionMessage.setVisibility(View.INVISIBLE);
        cameraFailed = false;

        int numberOfCameras = Camera.getNumberOfCameras();

        cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Picks the first front-facing camera. A getCameraInfo failure for one index is logged,
        // and the loop moves on to the next index.
        for (int i = 0; i < numberOfCameras; i++) {
            try {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    cameraOrientation = cameraInfo.orientation;
                    break;
                }
            }
            catch( Exception e ) {
                AppLog.error("DramebexLib - Tefillin Mirror", e);
            }
        }

        if (cameraId != -1) {
            // Only surfaceChanged does any work: it calls configureCamera with each new surface
            // size.
            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    configureCamera(width, height, holder);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }

            };
        }
        else {
            // With no front camera, the message reuses the permission text view. cameraFailed
            // sends openCamera into its retry path, which runs this search again up to ten times.
            permissionMessage.setText(R.string.no_front_facing_camera_found_);
            permissionMessage.setVisibility(View.VISIBLE);

            placeholderImage.setVisibility(View.GONE);
            previewSurface.setVisibility(View.GONE);

            cameraFailed = true;
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_teffilin_mirror, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if ( itemId == R.id.menu_fragment_help) {
            IntentUtils.openWebsite(activity, "http://www.jewishvirtuallibrary.org/jsource/Judaism/howtotefillin.html");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            // Request code 1 is the code used by initCamera and by the message tap. The result
            // arrays are not read, because initCamera checks the permission again itself, and
            // openCamera(0) restarts with a fresh retry count.
            case 1 :
                initCamera();
                openCamera(0);
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AppLog.debug("SHOWN");

        // Each start opens the camera again, since onStop always releases it.
        openCamera(0);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing previewing means the next start configures the preview again instead of
        // skipping the configure call.
        previewing = false;

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        // Removing the callback stops a later surfaceChanged from calling configureCamera after
        // the camera has been released.
        if (surfaceHolder != null && surfaceCallback != null) {
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceHolder.getSurface().release();
        }
        
        if( retryHandler!=null ) {
            // Cancels pending openCamera and startPreview retries.
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler = null;
        }
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Tefillin Mirror";
    }
}
