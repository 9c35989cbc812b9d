/*
 * Reads a push message's title, text, links, id and type from its data payload. When the data
 * gives neither a title nor a text, it falls back to the notification payload's title and body.
 */
package com.dormedex.digitallibrary.ecosystem.fcm;

import R.AppLog;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

class PushMessage {
	private final RemoteMessage message;
	private String title, text, url, imageUrl, id, type;

	public PushMessage(RemoteMessage message) {
		this.message = message;
		
		Map<String, String> data = message.getData();
		if (data.size() > 0) {
			title = data.get("title");
			text = data.get("text");
			url = data.get("url");
			imageUrl = data.get("image_url");
			id = data.get("id");
			type = data.get("type");
		}
		// The fallback runs only when both are empty, so a data payload with just a title keeps a
		// null text.
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
			try {
				RemoteMessage.Notification notification = message.getNotification();
				if (notification != null) {
					title = notification.getTitle();
					text = notification.getBody();
				}
			} catch (Exception ex) {
				AppLog.logException(ex);
			}
		}
	}
	
	public String getText() {
		return text;
	}
	public int getIdHash() {
		// Messages without an id all get notification id 0, so they are told apart only by their
		// URL tag.
		return TextUtils.isEmpty(id) ? 0 : id.hashCode();
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public boolean isEmpty() {
		return TextUtils.isEmpty(title) && TextUtils.isEmpty(text);
	}
}
