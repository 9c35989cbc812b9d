/*
 * Keeps the device's push token stored and sent to the server, and turns incoming push messages
 * into notifications. onNewToken stores each new token and tries to send it. While the session has
 * no token the send is skipped and the registered flag stays false, so sendUnregisteredToken can
 * send the stored token later. The flag is set true before the request goes out and set back to
 * false when the response is missing or reports an error.
 */
package com.dormedex.digitallibrary.ecosystem.fcm;

import app.prefs.PrefBase;
import app.prefs.PrefBoolean;
import app.prefs.PrefString;

import R.AppLog;
import R.SessionManager;

import android.content.Context;
import android.text.TextUtils;

import com.dormedex.digitallibrary.MyApplication;
import com.dormedex.digitallibrary.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrirex.web.ApiClient;

import app.style.RegistrationResult;
import app.style.WebApi;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

	@SuppressWarnings("WeakerAccess")
	public static String getRegistrationToken(Context context) {
		// Returns the token last saved by onNewToken; tokens fetched through onTokenComplete are
		// never saved.
		return (String) new PushPreferences(context).tokenPref.get();
	}

	/**
	 * A failed fetch is only logged. A non-null token is sent without being stored in tokenPref.
	 */
	private static void onTokenComplete(Context context, PushPreferences settings, Task<String> task) {
		if (!task.isSuccessful()) {
			AppLog.error("AppFirebaseMessagingService", "Fetching FCM registration token failed", task.getException());
			return;
		}
		String token = task.getResult();
		if (token != null) {
			sendRegistrationToServer(context, settings, token);
		}
	}

	/** The device has its token: sends the stored push token if the server has not taken it. */
	public static void sendUnregisteredToken(Context context) {
		PushPreferences settings = new PushPreferences(context);
		String token = (String) settings.tokenPref.get();
		// Boolean.TRUE.equals treats an unset flag as not registered.
		if (token != null && !Boolean.TRUE.equals(settings.registeredPref.get())) {
			sendRegistrationToServer(context, settings, token);
		}
	}

	private static void sendRegistrationToServer(final Context context, final PushPreferences settings, final String token) {
		if (TextUtils.isEmpty(token) && token == null) {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenComplete(context, settings, task));
		} else {
			MyApplication app = MyApplication.fromContext(context);
			// getToken below reads from SessionManager, so it is initialised first if it isn't
			// ready.
			if (!SessionManager.isReady()) {
				SessionManager.init(app);
			}
			// The server takes a push token only from a registered device; sendUnregisteredToken
			// sends it once the device has its token.
			if (SessionManager.getToken() == null) {
				settings.registeredPref.set(false);
				return;
			}
			// Setting the flag before the response comes back stops sendUnregisteredToken from
			// sending again while the request is in flight.
			settings.registeredPref.set(true);
			WebApi.registerPush(context, token).executeAsync(new ApiClient.ResponseCallback() {
				@Override
				public void finished(ApiClient.ResponseHandler handler) {
					// This cast assumes the server always returns a RegistrationResult.AppApiResponse
					// handler; any other type throws ClassCastException.
					onFailure((RegistrationResult.AppApiResponse) handler);
				}
				// Runs for every response, not only failed ones, and does nothing when there is no
				// error.
				public void onFailure(RegistrationResult.AppApiResponse handler) {
					if (handler == null || handler.hasError()) {
						//some error, clear the registered flag
						settings.registeredPref.set(false);
						AppLog.error("AppFirebaseMessagingService",
								"sendRegistrationToServer onFailure: " + (handler == null ? "null" : handler.getErrorMessage(app)));
					}
				}
			});
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		AppLog.debug("AppFirebaseMessagingService", "Message Received");
		AppLog.debug("AppFirebaseMessagingService", "From: " + remoteMessage.getFrom());
		AppLog.debug("AppFirebaseMessagingService", "Data: " + remoteMessage.getData());
		PushMessage message = new PushMessage(remoteMessage);
		if (message.isEmpty()) {
			AppLog.reportError("Empty Push Message", new AppLog.MessageException(), true);
			return;
		}
		NotificationHelper.show(this, message, R.drawable.ic_status_bar, R.color.lightred);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		AppLog.debug("AppFirebaseMessagingService", "Refreshed token: " + token);
		PushPreferences settings = new PushPreferences(this);
		// The token is stored before sending so it can be sent again later if the session has no
		// token yet.
		settings.tokenPref.set(token);
		sendRegistrationToServer(this, settings, token);
	}

	/**
	 * Holds the latest push token and whether it was last sent to the server without an error.
	 */
	private static class PushPreferences extends PrefBase {
		final PrefString tokenPref = new PrefString(this, "PREF_KEY_DEVICE_PUSH_TOKEN");
		final PrefBoolean registeredPref = new PrefBoolean(this, "PREF_KEY_DEVICE_PUSH_TOKEN_REGISTERED");

		PushPreferences(Context context) {
			super(context);
		}
	}
}
