/*
 * Runs work in the style of a background task with RxJava: onPreExecute runs on the calling
 * thread, doInBackground on the io scheduler, and onPostExecute on the Android main thread.
 * Results travel wrapped in OptionalCompat, and failures go to handleError first. Subclasses
 * receive the subscription's Disposable through onSubscribe.
 */
package app.rx;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import R.OptionalCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundAction<Params, Progress, Result> {
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean done = new AtomicBoolean();

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected boolean handleError(Throwable throwable) {
        return false;
    }

    protected void onPreExecute() {
    }

    protected abstract void onSubscribe(Disposable disposable);

    private OptionalCompat<Result> executeInBackground(Params[] params) {
        // Wrapped because Single.fromCallable treats a null return as an error, which would send a
        // legitimate null result to onError.
        return OptionalCompat.ofNullable(doInBackground(params));
    }

    @SafeVarargs
    public final BackgroundAction<Params, Progress, Result> execute(Params... params) {
        // Runs synchronously before the Single is subscribed, so it always precedes
        // doInBackground.
        onPreExecute();
        final BackgroundAction<Params, Progress, Result> task = this;
        Single.fromCallable(() -> task.executeInBackground(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<OptionalCompat<Result>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        task.onSubscribe(d);
                    }

                    public void handleResult(OptionalCompat<Result> result) {
                        // An empty optional turns back into null, so a null result from
                        // doInBackground reaches onPostExecute unchanged.
                        task.onPostExecute(result.orElse(null));
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // handleError returning true means the error is dealt with; otherwise
                        // onPostExecute gets null, so a null result may mean either failure or a
                        // null return.
                        if (!task.handleError(throwable)) {
                            task.onPostExecute(null);
                        }
                    }

                    @Override
                    public void onSuccess(OptionalCompat<Result> value) {
                        handleResult(value);
                    }
                });
        // Returns at once for chaining; the result arrives later on the main thread.
        return this;
    }

    public void cancel() {
        // Only sets the flag; execute never reads it, and subclasses see it through isCancelled.
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
