/*
 * Subscribes to the source on the caller's thread and delivers its success or error downstream on
 * the given scheduler. ObserveOnObserver wraps the downstream observer and hands itself down as
 * the Disposable. On a result it stores the value or the error and schedules itself, and run then
 * emits on the scheduler's thread.
 */
package app.single;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

public final class ObserveOnSingle extends Single {

    final SingleSource source;

    final Scheduler scheduler;

    /**
     * Constructs an ObserveOnSingle such that it emits the events on the given scheduler.
     * @param source the source Single instance
     * @param scheduler the scheduler to use
     */
    public ObserveOnSingle(SingleSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(SingleObserver observer) {
        source.subscribe(new ObserveOnObserver(observer, scheduler));
    }

    static final class ObserveOnObserver extends AtomicReference implements SingleObserver, Disposable, Runnable {

        final SingleObserver observer;

        final Scheduler scheduler;

        Throwable error;
        Object value;

        ObserveOnObserver(SingleObserver observer, Scheduler scheduler) {
            this.observer = observer;
            this.scheduler = scheduler;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // setOnce accepts only the first upstream Disposable, and only then does the
            // downstream get onSubscribe.
            if (DisposableHelper.setOnce(this, d)) {
                observer.onSubscribe(this);
            }
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed((Disposable) get());
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public void onError(Throwable ex) {
            this.error = ex;
            // replace swaps the upstream Disposable for the scheduled task without disposing the
            // old one, so a later dispose cancels a delivery that is still pending.
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onSuccess(Object value) {
            this.value = value;
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void run() {
            Throwable ex = error;
            // error is checked first, and value is read only when no error was stored.
            if (ex != null) {
                observer.onError(ex);
            } else {
                observer.onSuccess(value);
            }
        }
    }
}
