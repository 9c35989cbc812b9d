/*
 * Holds everything one notification needs while its image loads. run, posted to the main thread by
 * NotificationHelper, starts a Glide bitmap load of imageUrl into a BitmapTarget, which reads
 * these fields back.
 */
package com.dormedex.digitallibrary.ecosystem.fcm;

import android.content.Context;

import com.bumptech.glide.Glide;

class NotificationImageLoader implements Runnable {
	final Context context;
	final String imageUrl, title, text, url, channelId;
	final int idHash, smallIcon, color;

	NotificationImageLoader(Context context, String imageUrl, int idHash,
			String title, String text, String url, int smallIcon, int color, String channelId) {
		this.context = context;
		this.imageUrl = imageUrl;
		this.idHash = idHash;
		this.title = title;
		this.text = text;
		this.url = url;
		this.smallIcon = smallIcon;
		this.color = color;
		this.channelId = channelId;
	}

	@Override
	public void run() {
		Glide.with(context).asBitmap().load(imageUrl).into(new BitmapTarget(this));
	}
}
