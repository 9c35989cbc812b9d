package app.single;

import core.ResultCallback;
import core.SingleTask;
import io.reactivex.rxjava3.disposables.Disposable;
import disposables.Disposables;
import exceptions.Exceptions;
import plugins.RxPlugins;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Single that calls the callable once per subscription and emits its result. A null result is
 * reported as an error, not as a value.
 */
public final class CallableSingle extends SingleTask {

    final Callable callable;

    public CallableSingle(Callable callable) {
        this.callable = callable;
    }

    @Override
    protected void subscribeActual(ResultCallback observer) {
        Disposable d = Disposables.empty();
        observer.onSubscribe(d);
        // The observer may dispose inside onSubscribe, and in that case the callable is never
        // invoked.
        if (d.isDisposed()) {
            return;
        }

        Object value;

        try {
            value = callable.call();
            Objects.requireNonNull(value, "The callable returned a null value");
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            // After disposal the error cannot reach the observer, so it goes to the global plugin
            // handler.
            if (!d.isDisposed()) {
                observer.onError(ex);
            } else {
                RxPlugins.onError(ex);
            }
            return;
        }

        if (!d.isDisposed()) {
            observer.onSuccess(value);
        }
    }
}
