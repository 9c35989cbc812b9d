/*
 * Takes the device-registration result and starts ImportTask with it, storing that task in the
 * fragment's currentTask; statusCode is ignored, so ImportTask alone judges success.
 */
package com.dormedex.digitallibrary;

import app.style.WebApi;

class DatabaseLoadCallback implements WebApi.Callback<WebApi.RegisterResult> {
  final DatabaseLoadTask loadTask;

  DatabaseLoadCallback(DatabaseLoadTask loadTask) {
    this.loadTask = loadTask;
  }

  @Override
  public void onComplete(int statusCode, WebApi.RegisterResult result) {
    loadTask.fragment.currentTask
        = new ImportTask(this, result).executeUrgent((Void) null);
  }
}
