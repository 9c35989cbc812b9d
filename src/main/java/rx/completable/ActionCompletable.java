package rx.completable;

public final class ActionCompletable extends io.reactivex.rxjava3.core.Completable {

    final io.reactivex.rxjava3.functions.Action action;

    public ActionCompletable(io.reactivex.rxjava3.functions.Action action) {
        this.action = action;
    }

    @Override
    protected void subscribeActual(io.reactivex.rxjava3.core.CompletableObserver observer) {
        io.reactivex.rxjava3.disposables.Disposable disposable = io.reactivex.rxjava3.disposables.Disposable.empty();
        observer.onSubscribe(disposable);
        // The action runs only while isDisposed() is still false after observer.onSubscribe has received the handle.
        if (!disposable.isDisposed()) {
            try {
                action.run();
            } catch (Throwable t) {
                io.reactivex.rxjava3.exceptions.Exceptions.throwIfFatal(t);
                // Once isDisposed() is true, the error goes to RxJavaPlugins.onError instead of the observer.
                if (!disposable.isDisposed()) {
                    observer.onError(t);
                    return;
                }
                io.reactivex.rxjava3.plugins.RxJavaPlugins.onError(t);
                return;
            }
            if (!disposable.isDisposed()) {
                observer.onComplete();
            }
        }
    }
}
