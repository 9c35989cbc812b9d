/*
 * Compass screen that turns a dial toward a fixed coordinate using the magnetic field sensor and
 * the accelerometer. On restore it looks up both sensors; if either is absent it leaves the sensor
 * fields null and shows an error. onStart then locks portrait, registers for both sensors and
 * either uses the last known location or asks the host for one. setLocation computes the target
 * bearing once per location. Each sensor event stores its values and calls updateCompass, which
 * combines the latest readings with that bearing. onStop unregisters the listener and releases the
 * orientation lock.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.zenrirex.app.managed.CustomManagedFragment;

import app.location.GeoLocation;

public class MizrachFragment extends BaseScreenFragment implements SensorEventListener {
    private ImageView acquiredIcon;
    private ImageView compassDial;
    private TextView errorText;
    private Button lowAccuracyButton;
    private TextView statusText;
    /**
     * Counts dial redraws made while sensor accuracy is low or unreliable; it starts at -1, so the
     * first such redraw brings it to 0.
     */
    private int lowAccuracyCount = -1;

    private SensorManager sensorManager;
    private Sensor magneticSensor;
    private Sensor accelerometer;
    /**
     * Both flags must be true before any heading is computed, because a rotation matrix needs a
     * reading from each sensor.
     */
    private boolean hasMagneticData;
    private boolean hasAccelerometerData;
    private float[] accelValues = new float[3];
    private float[] magValues = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] orientationAngles = new float[3];
    /**
     * Last dial rotation actually applied; it is null until the first redraw.
     */
    private Double lastRotation;
    private GeoLocation location;
    private double targetBearing;
    private Integer accuracy;
    private AlertDialog instructionsDialog;

    private void bindViews() {
        acquiredIcon = (ImageView) findViewByIdSafe(R.id.acquired);
        compassDial = (ImageView) findViewByIdSafe(R.id.compass_dial);
        errorText = (TextView) findViewByIdSafe(R.id.textError);
        lowAccuracyButton = (Button) findViewByIdSafe(R.id.btnWarningLowAccuracy);
        statusText = (TextView) findViewByIdSafe(R.id.text1);
    }

    /**
     * Returns the bearing in degrees from the toLoc point to the fromLoc point; setLocation passes
     * the device position as toLoc and the fixed coordinate as fromLoc.
     */
    private double computeBearing(LatLng fromLoc, LatLng toLoc) {
        double b1,b2, b3,b4,b5,b6,b7,b8,b9,b10,b11;
        double bearing = 90.0;
        boolean valid = false;

        int mizrachFormula = DramebexSettings.getMizrachFormula(activity);
        // 0: great circle, 1: rhumb line, 2: fixed bearing of 90
        if (mizrachFormula != 1 && mizrachFormula != 2)
            mizrachFormula = 0;
        switch (mizrachFormula) {
            case 0:
                b1 = toLoc.longitude * Math.PI / 180.0;
                b2 = fromLoc.longitude * Math.PI / 180.0;
                b3 = toLoc.latitude * Math.PI / 180.0;
                b4 = fromLoc.latitude * Math.PI / 180.0;
                b5 = b2-b1;
                b6 = Math.atan2(Math.sin(b5)*Math.cos(b4), Math.cos(b3)*Math.sin(b4) - Math.sin(b3)*Math.cos(b4)*Math.cos(b5));
                b7 = b6 * (180.0 / Math.PI);
                // atan2 yields -180 to 180 degrees; adding 360 and taking the remainder maps this
                // to 0 up to 360, so -30 becomes 330 and 45 stays 45.
                bearing = ((b7 + 360.0) % 360.0);
                valid = true;
                break;
            case 1:
                b1 = toLoc.longitude * Math.PI / 180.0;
                b2 = fromLoc.longitude * Math.PI / 180.0;
                b3 = toLoc.latitude * Math.PI / 180.0;
                b4 = fromLoc.latitude * Math.PI / 180.0;
                b5 = b2 - b1;
                // b8 is the difference between the two latitudes in Mercator projection, which the
                // rhumb line bearing is taken against.
                b6 = Math.PI / 4.0 + b4 / 2.0;
                b7 = Math.PI / 4.0 + b3 / 2.0;
                b8 = Math.log(Math.tan(b6)/Math.tan(b7));
                // Takes the shorter way around in longitude, so a difference of 4 radians becomes
                // about 4 - 6.283 = -2.283.
                if (Math.abs(b5) > Math.PI) {
                    b5 = (b5 > 0.0) ? b5 - (2.0 * Math.PI) : (2.0 * Math.PI) + b5;
                }
                b9 = Math.atan2(b5, b8);
                b10 = b9 * 180.0 / Math.PI;
                b11 = 0.0;
                // Unlike the great circle case, this result is not shifted and stays in the -180
                // to 180 range.
                bearing = b11 + b10;
                valid = true;
                break;
            case 2:
            default:
                break;
        }
        // Formula 2, and any path that leaves valid false, yields a fixed 90 degrees.
        if (!valid) {
            bearing = 90.0;
        }
        return bearing;
    }

    private void setLocation(GeoLocation loc) {
        this.location = loc;
        LatLng toLoc = new LatLng(31.778, 35.2354);
        LatLng fromLoc = new LatLng(loc.latitude , loc.longitude);
        // The bearing is computed once per location and reused by every later sensor update.
        targetBearing = computeBearing(toLoc, fromLoc);
        updateCompass();
    }

    private void showInstructions() {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_compass_instructions, null, false);
        ImageView instructionsImage = dialogView.findViewById(R.id.compassInstructionsView);
        // Glide loads the instruction image into the dialog; the dialog is kept in a field so that
        // onAccuracyChanged can dismiss it.
        Glide.with(activity)
                .load(R.drawable.compass_instructions)
                .into(instructionsImage);
        instructionsDialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void updateCompass() {
        // Sensor events can arrive while no view exists, and then nothing is touched.
        if (getView() == null) {
            return;
        }

        if (location != null && hasAccelerometerData && hasMagneticData) {
            // Builds the device orientation from the latest accelerometer and magnetic readings;
            // orientationAngles[0] is the azimuth in radians, which becomes the heading in
            // degrees.
            SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);
            SensorManager.getOrientation(rotationMatrix, orientationAngles);
            double bearing = Math.toDegrees(orientationAngles[0]);
            // Subtracting the heading from the target bearing gives the rotation that points the
            // dial at the target on screen.
            double degreesToJerusalem = targetBearing - bearing;

            // Only redraw when the heading moved by more than 5 degrees
            if (lastRotation == null || (Math.abs(lastRotation - degreesToJerusalem) > 5.0)) {
                // With a last rotation of 10, a new value of 14 leaves the dial as it is while 16
                // redraws it; the accuracy counting below also runs only on redraws.
                lastRotation = degreesToJerusalem;
                compassDial.setRotation((float)degreesToJerusalem);
                if (accuracy != null) {
                    if (accuracy.intValue() == SensorManager.SENSOR_STATUS_ACCURACY_LOW || accuracy.intValue() == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                        lowAccuracyCount += 1;
                        // Once 20 low-accuracy redraws have accumulated, the warning button shows
                        // and the count is held at 20, so each further low reading keeps it shown;
                        // any better reading hides it and resets the count to 0.
                        if (lowAccuracyCount == -1 || lowAccuracyCount >= 20) {
                            lowAccuracyButton.setVisibility(View.VISIBLE);
                            lowAccuracyCount = 20;
                        }
                    } else {
                        lowAccuracyButton.setVisibility(View.GONE);
                        lowAccuracyCount = 0;
                    }
                }
            }

            compassDial.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);

            // Maps the rotation into -180 to 180 before comparing, adding 540 first because Java's
            // remainder keeps the sign. For 350 this gives (350 + 540) % 360 - 180 = -10, inside
            // the 25 degree window, so the red lettering shows; for -200 it gives 160, so the blue
            // lettering shows.
            double offTarget = ((degreesToJerusalem % 360.0) + 540.0) % 360.0 - 180.0;
            if (offTarget > 25.0
                || offTarget < -25.0) {
                acquiredIcon.setImageResource(R.drawable.lettering_blue);
            } else {
                acquiredIcon.setImageResource(R.drawable.lettering_red);
            }
        } else {
            // A missing location, or no reading yet from either sensor, shows the searching
            // message and hides the dial.
            errorText.setVisibility(View.VISIBLE);
            compassDial.setVisibility(View.INVISIBLE);
            acquiredIcon.setImageResource(R.drawable.lettering_blue);
            errorText.setText(R.string.searching_for_location);
        }
    }

    @Override
    public void onTransitionReady() {
        super.onTransitionReady();
        GeoLocation location = getCallbacks().getLastLocation();
        // Uses the host's last location only if both coordinates are present; otherwise nothing
        // changes here.
        if (location != null && location.longitude != null && location.latitude != null) {
            setLocation(location);
        }
    }

    @Override
    protected void onRestoreManagedState(Bundle savedState, CustomManagedFragment.StateFlags flags) {
        super.onRestoreManagedState(savedState, flags);
        setScreenTracking(true, "Mizrach");
        bindViews();

        try {
            // A missing sensor service or a missing sensor ends in a NullPointerException that is
            // caught here. The catch nulls all three fields, so onStart registers nothing and asks
            // for no location.
            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (magneticSensor == null || accelerometer == null)
                throw new NullPointerException();
        } catch (NullPointerException e) {
            sensorManager = null;
            magneticSensor = null;
            accelerometer = null;
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.no_internal_compass_found_);
        }

        lowAccuracyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInstructions();
            }
        });
    }

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_mizrach, container, false);
    }

    @Override
    public String getSubtitleText(Context c) {
        return c.getString(R.string.mizrach);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only a change to high accuracy acts, dismissing the instructions dialog if it is
        // showing; other levels are ignored here.
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                if (instructionsDialog != null && instructionsDialog.isShowing()) {
                    instructionsDialog.dismiss();
                }
                break;
        }
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Each event copies its first three values into the matching array, so updateCompass can
        // pair the latest reading of one sensor with the latest of the other.
        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                hasMagneticData = true;
                System.arraycopy(sensorEvent.values, 0, magValues, 0, 3);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                hasAccelerometerData = true;
                System.arraycopy(sensorEvent.values, 0, accelValues, 0, 3);
                break;
            default:
                return; // Ignore all others
        }
        // Accuracy comes from whichever of the two sensors fired last.
        accuracy = Integer.valueOf(sensorEvent.accuracy);
        updateCompass();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Portrait is locked while the compass runs; onStop sets the orientation back to
        // unspecified.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The dial stays hidden until updateCompass has a location and readings from both sensors.
        compassDial.setVisibility(View.INVISIBLE);

        if (sensorManager != null && accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        if (sensorManager != null && magneticSensor != null) {
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        }
        // Location is looked up only when sensors are available. Without coordinates the host is
        // asked for a location; otherwise the bearing is set right away.
        if (sensorManager != null) {
            GeoLocation locInfo = getCallbacks().getLastLocation();

            if (locInfo == null || locInfo.latitude == null || locInfo.longitude == null) {
                getCallbacks().requestLocation();
            } else {
                setLocation(locInfo);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (sensorManager != null) {
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Mizrach";
    }
}
