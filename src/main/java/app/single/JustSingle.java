package app.single;

import core.ResultCallback;
import core.SingleTask;
import disposables.Disposables;

public final class JustSingle extends SingleTask {

    final Object value;

    /**
     * Constructs a JustSingle instance with the given value.
     * @param value the value to emit
     */
    public JustSingle(Object value) {
        this.value = value;
    }

    @Override
    protected void subscribeActual(ResultCallback observer) {
        // The value is emitted synchronously right after, so the observer gets an already-disposed
        // handle with nothing left to cancel.
        observer.onSubscribe(Disposables.disposed());
        observer.onSuccess(value);
    }
}
