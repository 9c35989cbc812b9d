/*
 * A base AsyncTask whose runOnThreadPool starts it on the shared THREAD_POOL_EXECUTOR instead of
 * the serial default.
 */
package R;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool instead of the serial executor, so tasks
 * started together run in parallel. onPostExecute still runs on the main thread.
 */
public abstract class ThreadPoolTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Returns the same task so the call can be chained or stored. As with execute, a task can be
     * started only once.
     */
    @SafeVarargs
    public final ThreadPoolTask<Params, Progress, Result> runOnThreadPool(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
