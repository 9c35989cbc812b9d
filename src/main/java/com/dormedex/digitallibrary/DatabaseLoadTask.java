/*
 * Started by SidebarDatabaseFragment.cleanDatabase with a Handler made on the UI thread, which
 * ImportTask later passes to WebApi.fetchVolumes. The Boolean result is always null, and the work
 * continues in DatabaseLoadCallback.
 */
package com.dormedex.digitallibrary;

import android.os.Handler;

import app.style.WebApi;
import app.ui.PriorityAsyncTask;

/**
 * Registers the device in the background before the database is reset.
 */
class DatabaseLoadTask extends PriorityAsyncTask<Void, Void, Boolean> {
  final SidebarDatabaseFragment fragment;
  final Handler handler;

  DatabaseLoadTask(SidebarDatabaseFragment fragment,
      Handler handler) {
    this.fragment = fragment;
    this.handler = handler;
  }

  @Override
  protected Boolean doInBackground(Void... voids) {
    MainActivity activity = fragment.mainActivity;
    WebApi.registerDevice(activity, activity.getTypeWindow(),
        new DatabaseLoadCallback(this));
    return null;
  }
}
