/*
 * Checks whether Google Play services are usable on the device and exposes the Firebase messaging
 * registration token. checkPlayServices returns true when services are available. Otherwise it
 * shows a dialog and returns false: the library's own resolution dialog for user-resolvable
 * errors, or an app dialog asking for an update that closes the activity when dismissed.
 */
package app.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.activity.ActivityPlugin;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ecosystem.fcm.AppFirebaseMessagingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker extends ActivityPlugin {
    private MainActivity activity;

    public PlayServicesChecker(MainActivity context) {
        super(context);
        this.activity = context;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; every other code shows a dialog.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int result = api.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            // Attached only to the app's own dialog; the library's resolution dialog gets no
            // cancel listener, so the activity stays open after it.
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    activity.finish();
                }
            };

            if (api.isUserResolvableError(result)) {
                // Request code 0 is passed to the library dialog.
                Dialog errorDialog = api.getErrorDialog(activity, result, 0);
                errorDialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.error_googleplay_update));
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling rather than dismissing triggers the cancel listener, so
                        // pressing OK also finishes the activity.
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(onCancel);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return false;
        }
        return true;
    }

    public static String getMessagingToken(MainActivity context) {
        String token = AppFirebaseMessagingService.getRegistrationToken(context);
        return token;
    }
}
