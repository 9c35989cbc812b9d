package app.single;

import core.ResultCallback;
import core.SingleTask;
import io.reactivex.rxjava3.disposables.Disposable;
import disposables.Disposables;
import exceptions.Exceptions;
import functions.ValueSupplier;
import plugins.RxPlugins;

import java.util.Objects;

/**
 * Single that calls the supplier once per subscription and emits its result. A null result becomes
 * an error, not a value.
 */
public final class SupplierSingle extends SingleTask {

    final ValueSupplier supplier;

    public SupplierSingle(ValueSupplier supplier) {
        this.supplier = supplier;
    }

    @Override
    protected void subscribeActual(ResultCallback observer) {
        Disposable d = Disposables.empty();
        observer.onSubscribe(d);
        // Disposal during onSubscribe skips the supplier call entirely.
        if (d.isDisposed()) {
            return;
        }

        Object value;

        try {
            value = supplier.get();
            Objects.requireNonNull(value, "The supplier returned a null value");
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            // A disposed observer gets no error; the global plugin handler receives it instead.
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
