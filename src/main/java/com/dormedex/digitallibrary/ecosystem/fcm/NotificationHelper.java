/*
 * Builds and posts notifications. show maps a PushMessage onto showOrLoadImage. When there is an
 * image URL, showOrLoadImage posts an image load, whose target later calls showNotification;
 * otherwise it calls showNotification directly. showNotification fills in a missing title or text
 * with the app label, chooses what a tap does, makes sure the channel exists and then posts the
 * notification.
 */
package com.dormedex.digitallibrary.ecosystem.fcm;

import R.AppLog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;

import compat.ChannelFactory;

public abstract class NotificationHelper {
	public static void show(Context context, PushMessage message, int resId, int colorId) {
		showOrLoadImage(context, message.getIdHash(),
				message.getTitle(), message.getText(), message.getUrl(), message.getImageUrl(), 
				resId, colorId, "push_notifications");
	}
	public static void showOrLoadImage(Context context, int id, String title, String text,
			String url, String imageUrl, int resId, int colorId, String channelId) {
		if (imageUrl != null) {
			// Glide's into must be called on the main thread, so the loader is posted to the main
			// looper rather than run on the caller's thread.
			new Handler(Looper.getMainLooper()).post(new NotificationImageLoader(
					context, imageUrl, id, title, text, url, resId, colorId, channelId));
		} else {
			showNotification(context, id, title, text, url, null, resId, colorId, channelId);
		}
	}
	public static void showNotification(Context context, int id, String title, String text,
			String url, Bitmap image, int resId, int colorId, String channelId) {
		NotificationManager manager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) { return; }

		// For example, an empty title with text "Hi" keeps "Hi" and uses the app label as the
		// title, while an empty title and empty text drop the notification.
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
			AppLog.reportError("Null title and message", new AppLog.MessageException(), true);
			return;
		}
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(text)) {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				String appName = info.applicationInfo.loadLabel(pm).toString();
				if (TextUtils.isEmpty(title)) { title = appName; }
				if (TextUtils.isEmpty(text)) { text = appName; }
			} catch (PackageManager.NameNotFoundException e) {
				AppLog.reportException(e, true);
				return;
			}
		}
	    
		final PendingIntent contentIntent;
		int flags = PendingIntent.FLAG_IMMUTABLE;
		// With a URL, a tap opens it through ACTION_VIEW. Without one, the app's launch intent is
		// used, mutable on S and later. If the package has no launch intent, the notification has
		// no tap action.
		if (url != null) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			contentIntent = PendingIntent.getActivity(context, 0, viewIntent, flags);
		} else {
			PendingIntent intent = null;
			final PackageManager pm = context.getPackageManager();
			Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
			if (launchIntent != null) {
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				if (BuildCompat.isAtLeastS()) {
					flags = PendingIntent.FLAG_MUTABLE;
				}
				intent = PendingIntent.getActivity(context, 0, launchIntent, flags);
			}
			contentIntent = intent;
		}
		if (channelId == null) { channelId = "push_notifications"; }
		createChannel(channelId, manager);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
			.setSmallIcon(resId)
			.setColor(ContextCompat.getColor(context, colorId));
		if (image != null) {
			builder.setLargeIcon(image);
		}
		builder.setContentTitle(title)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
			.setContentText(text);
		// Text of up to 199 characters serves as the ticker; longer text falls back to the title.
		if (text.length() < 200) {
			builder.setTicker(text);
		} else {
			builder.setTicker(title);
		}
		builder.setAutoCancel(true);
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}
		builder.setDefaults(Notification.DEFAULT_ALL);

		// The URL is the notify tag, so a notification replaces an earlier one only when both id
		// and URL match; a null URL uses the untagged slot.
		manager.notify(url, id, builder.build());
	}

	/**
	 * Only these two ids get a channel created here. Any other id is posted as is, so on O and
	 * later its channel must already exist.
	 */
	public static void createChannel(String channelId, NotificationManager manager) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return; //older devices don't need channels set
		}
		if (channelId.equals("push_notifications")) {
			NotificationChannel notificationChannel = ChannelFactory.create(
					channelId, "Push Notifications", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationChannel.setShowBadge(true);
			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);
			manager.createNotificationChannel(notificationChannel);
		} else if (channelId.equals("download_status_2")) {
			//remove old channel
			manager.deleteNotificationChannel("download_status");
			NotificationChannel notificationChannel = ChannelFactory.create(
					channelId, "Download Status", NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			// A null sound makes the download-status channel silent.
			notificationChannel.setSound(null, null);
			manager.createNotificationChannel(notificationChannel);
		}
	}
}
