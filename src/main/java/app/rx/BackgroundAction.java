package app.rx;

import app.reactive.android.AndroidSchedulers;
import app.reactive.core.ResultCallback;
import app.reactive.core.SingleTask;
import io.reactivex.rxjava3.disposables.Disposable;
import app.reactive.schedulers.Schedulers;
import R.OptionalCompat;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs doInBackground on the io scheduler and delivers the result on the main thread.
 */
public abstract class BackgroundAction {
    /**
     * The cancel flag is only recorded here; execute never checks it.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean done = new AtomicBoolean();

    protected abstract Object doInBackground(Object... params);

    protected void onPostExecute(Object result) {
    }

    /**
     * Return true to consume the error; otherwise onPostExecute gets null.
     */
    protected boolean handleError(Throwable throwable) {
        return false;
    }

    protected void onPreExecute() {
    }

    protected abstract void onSubscribe(Disposable disposable);

    /**
     * Wrapped in OptionalCompat so a null result can pass through the single.
     */
    private OptionalCompat executeInBackground(Object[] params) {
        return OptionalCompat.ofNullable(doInBackground(params));
    }

    /**
     * onPreExecute runs on the calling thread before any background work starts.
     */
    public final BackgroundAction execute(Object... params) {
        onPreExecute();
        final BackgroundAction task = this;
        SingleTask.fromCallable(() -> task.executeInBackground(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultCallback() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The disposable is handed to the subclass, which owns disposing it.
                        task.onSubscribe(d);
                    }

                    public void handleResult(OptionalCompat result) {
                        // An empty optional becomes null, so null results reach onPostExecute
                        // unchanged.
                        task.onPostExecute(result.orElse(null));
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (!task.handleError(throwable)) {
                            task.onPostExecute(null);
                        }
                    }

                    @Override
                    public void onSuccess(Object value) {
                        handleResult((OptionalCompat) value);
                    }
                });
        return this;
    }

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
