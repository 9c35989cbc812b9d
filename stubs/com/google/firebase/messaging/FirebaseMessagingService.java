/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served here): a plain
 * Service whose two callbacks the app overrides. Nothing delivers pushes on this machine; tests
 * call onMessageReceived/onNewToken themselves.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
