package rx.completable;

public final class RunnableCompletable extends io.reactivex.rxjava3.core.Completable {

	final Runnable runnable;

	public RunnableCompletable(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	protected void subscribeActual(io.reactivex.rxjava3.core.CompletableObserver observer) {
		io.reactivex.rxjava3.disposables.Disposable disposable = io.reactivex.rxjava3.disposables.Disposable.empty();
		observer.onSubscribe(disposable);
		// The runnable runs only if isDisposed() is still false after observer.onSubscribe.
		if (!disposable.isDisposed()) {
			try {
				runnable.run();
			} catch (Throwable t) {
				io.reactivex.rxjava3.exceptions.Exceptions.throwIfFatal(t);
				// Errors reach the observer only while isDisposed() is false.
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
