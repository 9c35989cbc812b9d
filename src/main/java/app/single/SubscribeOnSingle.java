/*
 * Moves the subscription to the source onto the given scheduler while results pass through on
 * whatever thread the source emits them. SubscribeOnObserver is both the downstream's Disposable
 * and the scheduled Runnable. It holds the source's Disposable in itself and the scheduled task in
 * task, and dispose cancels both.
 */
package app.single;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.internal.disposables.SequentialDisposable;

import java.util.concurrent.atomic.AtomicReference;

public final class SubscribeOnSingle extends Single {

    final SingleSource source;

    final Scheduler scheduler;

    /**
     * Constructs a SubscribeOnSingle instance which subscribes to the given source
     * on the specified scheduler.
     * @param source the source Single instance
     * @param scheduler the scheduler where the subscription should run
     */
    public SubscribeOnSingle(SingleSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(SingleObserver observer) {
        SubscribeOnObserver parent = new SubscribeOnObserver(observer, source);
        // The downstream gets its Disposable before scheduling, so it can dispose before the
        // source is ever subscribed.
        observer.onSubscribe(parent);

        Disposable f = scheduler.scheduleDirect(parent);

        // Storing the scheduled task lets dispose cancel it if it has not run yet.
        parent.task.replace(f);
    }

    static final class SubscribeOnObserver extends AtomicReference implements SingleObserver, Disposable,
            Runnable {

        final SingleObserver observer;

        final SingleSource source;

        final SequentialDisposable task;

        SubscribeOnObserver(SingleObserver observer, SingleSource source) {
            this.observer = observer;
            this.source = source;
            this.task = new SequentialDisposable();
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Keeps only the first Disposable the source provides.
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onSuccess(Object value) {
            observer.onSuccess(value);
        }

        @Override
        public void onError(Throwable ex) {
            observer.onError(ex);
        }

        /**
         * Disposes the source subscription and the scheduled task together, whichever of the two
         * exists by then.
         */
        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
            task.dispose();
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed((Disposable) get());
        }

        @Override
        public void run() {
            source.subscribe(this);
        }
    }
}
