/*
 * Calls the Callable once per subscription and emits its result. The observer first receives an
 * empty Disposable; disposing it inside onSubscribe skips the call. A null result or a thrown
 * exception becomes onError, and fatal errors are rethrown. An error after disposal goes to
 * RxJavaPlugins.onError, and a success after disposal is dropped.
 */
package app.single;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.Objects;
import java.util.concurrent.Callable;

public final class CallableSingle extends Single {

    final Callable callable;

    public CallableSingle(Callable callable) {
        this.callable = callable;
    }

    @Override
    protected void subscribeActual(SingleObserver observer) {
        Disposable d = Disposable.empty();
        observer.onSubscribe(d);
        if (d.isDisposed()) {
            return;
        }

        Object value;

        try {
            value = callable.call();
            Objects.requireNonNull(value, "The callable returned a null value");
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            if (!d.isDisposed()) {
                observer.onError(ex);
            } else {
                RxJavaPlugins.onError(ex);
            }
            return;
        }

        if (!d.isDisposed()) {
            observer.onSuccess(value);
        }
    }
}
