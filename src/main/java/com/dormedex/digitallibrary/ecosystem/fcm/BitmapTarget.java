/*
 * Receives the result of the Glide load that NotificationImageLoader starts and shows the
 * notification through NotificationHelper, with the bitmap as its large icon, or without an image
 * if the load fails.
 */
package com.dormedex.digitallibrary.ecosystem.fcm;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

@SuppressWarnings("unchecked")
class BitmapTarget extends SimpleTarget {
	final NotificationImageLoader loader;
	BitmapTarget(NotificationImageLoader loader) {
		this.loader = loader;
	}
	@Override
	public void onResourceReady(Object resource, Transition transition) {
		// The load is built with asBitmap, so the resource from the raw SimpleTarget is a Bitmap.
		onBitmapReady((Bitmap)resource, transition);
	}

	public void onBitmapReady(Bitmap resource, Transition transition) {
		NotificationHelper.showNotification(loader.context, loader.idHash, loader.title,
				loader.text, loader.url, resource, loader.smallIcon, loader.color, loader.channelId);
	}

	public void onLoadFailed(Drawable errorDrawable) {
		//show notification without image
		NotificationHelper.showNotification(loader.context, loader.idHash, loader.title,
				loader.text, loader.url, null, loader.smallIcon, loader.color, loader.channelId);
	}
}
