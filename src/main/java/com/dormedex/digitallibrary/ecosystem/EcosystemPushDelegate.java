/*
 * Checks that Google Play services are usable and reads the FCM registration token for the main
 * activity. checkPlayServices shows either the Play error dialog or the app's own alert when
 * services are missing, and returns whether they were available.
 */
package com.dormedex.digitallibrary.ecosystem;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ecosystem.fcm.AppFirebaseMessagingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrirex.app.modular.ActivityModule;

public class EcosystemPushDelegate extends ActivityModule
{
    private MainActivity activity;

    public EcosystemPushDelegate(MainActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    public static boolean checkPlayServices(final Activity activity)
    {
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false after one dialog is shown.
        if (resultCode != ConnectionResult.SUCCESS)
        {

            // Finishing on cancel closes the activity when the app's own alert is dismissed; it is
            // attached only to that alert.
            DialogInterface.OnCancelListener noPlayCancelListener = new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    activity.finish();
                }

            };


            if (api.isUserResolvableError(resultCode))
            {
                // Request code 0 is passed, so a resolution result would reach onActivityResult
                // with that code.
                Dialog playDialog = api.getErrorDialog(activity, resultCode, 0);
                playDialog.show();
            }
            else
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.no_play_services));
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancelling rather than dismissing makes the OK button run the cancel
                        // listener, which finishes the activity.
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(noPlayCancelListener);
                builder.create().show();

            }

            return false;

        }

        return true;

    }

    public static String getFcmToken(MainActivity activity)
    {
        return AppFirebaseMessagingService.getRegistrationToken(activity);
    }

}
