/*
 * Drives AppFirebaseMessagingService through Robolectric and checks its two effects: a data
 * message becomes a posted notification, and a new push token ends up on the StandInServer under
 * SessionManager's identifier. The token tests need the device registered first. They either
 * register it through WebApi or let MainActivity's first start do it. They then poll with short
 * sleeps while idling the main looper, so callbacks queued there can run.
 */
package com.dormedex.digitallibrary.ecosystem.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.MainActivityTest;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import R.SessionManager;
import stubs.server.StandInServer;

/** Push: a message shows a notification that opens its url; a new token is registered with the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void messageShowsNotificationOpeningItsUrl() {
        // setupService creates the service and runs its onCreate, so the message reaches a service
        // in its started state.
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "New volume");
        data.put("text", "Berachos is ready");
        data.put("url", "https://example.org/news");
        data.put("id", "42");
        // The title, text, url and id keys are the fields the service reads; each assertion below
        // traces one of them to the notification.
        service.onMessageReceived(new RemoteMessage("server", data, null));
        // Runs whatever the service queued on the main looper, so the notification exists before
        // it is looked up.
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is expected to post with the url as tag and the id string's hash as number:
        // "42".hashCode() is 52 * 31 + 50 = 1662, so any other tag or id scheme makes this lookup
        // return null.
        Notification shown = shadowOf(manager).getNotification("https://example.org/news", "42".hashCode());
        assertNotNull(shown);
        assertEquals("New volume", shadowOf(shown).getContentTitle().toString());
        assertEquals("Berachos is ready", shadowOf(shown).getContentText().toString());
        // getSavedIntent returns the Intent inside the notification's PendingIntent, which shows
        // where a tap on it leads.
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("https://example.org/news"), opened.getData());
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // commit() writes the server address synchronously, so the registration below already
            // reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("library_api_url", server.libraryUrl()).commit();
            SessionManager.init(RuntimeEnvironment.getApplication());
            app.style.WebApi.registerDevice(RuntimeEnvironment.getApplication(), "phone", (code, result) -> SessionManager.getTokenFor(result.token));
            // Stops as soon as SessionManager holds a token; idling the main looper on each turn
            // lets the registration callback run on this thread.
            for (int i = 0; i < 1200 && SessionManager.getToken() == null; i++) { // a minute of waits
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
            // With the device registered, the new token is expected to be sent to the server for
            // SessionManager's identifier.
            service.onNewToken("push-token-1");
            for (int i = 0; i < 1200 && server.pushTokenOf(SessionManager.getIdentifier()) == null; i++) { // a minute of waits
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("push-token-1", server.pushTokenOf(SessionManager.getIdentifier()));
            assertEquals("push-token-1", AppFirebaseMessagingService.getRegistrationToken(service));
        } finally {
            server.stop();
        }
    }

    /** A token handed over at process start, before the first start has registered the device, reaches the server once it has. */
    @Test
    public void tokenHandedOverBeforeTheDeviceRegistersReachesTheServer() throws Exception {
        StandInServer server = MainActivityTest.startStandIn(); // a new install
        try {
            // The token arrives before any device identifier exists; the test expects it to be
            // held until MainActivity's setup registers the device, and only then sent.
            Robolectric.setupService(AppFirebaseMessagingService.class).onNewToken("push-token-0");
            Robolectric.buildActivity(MainActivity.class).setup();
            MainActivityTest.runUntil(() -> server.pushTokenOf(SessionManager.getIdentifier()) != null);
            assertEquals("push-token-0", server.pushTokenOf(SessionManager.getIdentifier()));
        } finally {
            server.stop();
        }
    }
}
