/*
 * Registers the app's Glide module so Glide's annotation processor generates the app's Glide API.
 * applyOptions leaves every builder setting at its default.
 */
package com.dormedex.digitallibrary;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }
}
