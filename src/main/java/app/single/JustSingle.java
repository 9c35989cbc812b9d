package app.single;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

public final class JustSingle extends Single {

    final Object value;

    /**
     * Constructs a JustSingle instance with the given value.
     * @param value the value to emit
     */
    public JustSingle(Object value) {
        this.value = value;
    }

    @Override
    protected void subscribeActual(SingleObserver observer) {
        // The value is emitted synchronously right after, so the observer gets an already-disposed
        // handle with nothing left to cancel.
        observer.onSubscribe(Disposable.disposed());
        observer.onSuccess(value);
    }
}
