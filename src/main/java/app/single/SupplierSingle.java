/*
 * Calls the Supplier once per subscription and emits its result. The observer first receives an
 * empty Disposable; disposing it inside onSubscribe skips the call. A null result or a thrown
 * exception becomes onError, and fatal errors are rethrown. An error after disposal goes to
 * RxJavaPlugins.onError, and a success after disposal is dropped.
 */
package app.single;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.Objects;

public final class SupplierSingle extends Single {

    final Supplier supplier;

    public SupplierSingle(Supplier supplier) {
        this.supplier = supplier;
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
            value = supplier.get();
            Objects.requireNonNull(value, "The supplier returned a null value");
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
