/*
 * Renames PriorityAsyncTask's two hooks: doInBackground forwards to loadInBackground, and onResult
 * forwards to showResults, whose default does nothing.
 */
package support;

import app.ui.PriorityAsyncTask;

/**
 * A PriorityAsyncTask whose work is named for loading: loadInBackground runs on the shared pool and
 * showResults receives its result on the main thread (not called when the task was cancelled).
 */
public abstract class BackgroundTask<Params, Progress, Result> extends PriorityAsyncTask<Params, Progress, Result> {

    protected abstract Result loadInBackground(Params... params);

    protected void showResults(Result result) {
    }

    /**
     * Final, so subclasses override only loadInBackground and showResults; the params array passes
     * through unchanged.
     */
    @Override
    protected final Result doInBackground(Params... params) {
        return loadInBackground(params);
    }

    @Override
    protected final void onResult(Result result) {
        showResults(result);
    }
}
