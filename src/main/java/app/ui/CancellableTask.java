/*
 * A raw AsyncTask with a cancelled flag that is set by cancel() or by framework cancellation, and
 * cancellation also calls onPostExecute(null).
 */
package app.ui;

import android.os.AsyncTask;

/**
 * AsyncTask that is cancellable by the callback.
 */
public abstract class CancellableTask extends AsyncTask {
	protected boolean cancelled;
	
	public void cancel() {
		this.cancelled = true;
	}
	
	@Override
	protected void onCancelled() {
		this.cancelled = true;
		this.onPostExecute(null);
	}

	@Override
	protected void onCancelled(Object result) {
		this.cancelled = true;
		this.onPostExecute(null);
	}
}
