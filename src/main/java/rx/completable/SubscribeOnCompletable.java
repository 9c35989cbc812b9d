/*
 * Moves the subscription to the source onto a scheduler. subscribeActual gives the downstream
 * observer a SubscribeOnObserver and then schedules it. Its run() subscribes the source with
 * itself as observer, and completion or error pass straight through on whatever thread the source
 * signals from. The wrapper tracks two handles: its own atomic slot holds the upstream Disposable,
 * and resources holds the scheduled task, so dispose() reaches both.
 */
package rx.completable;

import io.reactivex.rxjava3.core.Scheduler;

import java.util.concurrent.atomic.AtomicReference;

public final class SubscribeOnCompletable extends io.reactivex.rxjava3.core.Completable {

    final Scheduler scheduler;

    final io.reactivex.rxjava3.core.CompletableSource source;

    public SubscribeOnCompletable(io.reactivex.rxjava3.core.CompletableSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(io.reactivex.rxjava3.core.CompletableObserver observer) {
        SubscribeOnObserver sos = new SubscribeOnObserver(observer, source);
        // Downstream gets the wrapper before scheduling, so it can call dispose() before source.subscribe
        // runs.
        observer.onSubscribe(sos);

        io.reactivex.rxjava3.disposables.Disposable d = scheduler.scheduleDirect(sos);

        // The value from scheduler.scheduleDirect is kept in resources, which dispose() also disposes.
        sos.resources.replace(d);
    }

    static final class SubscribeOnObserver
    extends AtomicReference<io.reactivex.rxjava3.disposables.Disposable>
    implements io.reactivex.rxjava3.core.CompletableObserver, io.reactivex.rxjava3.disposables.Disposable, Runnable {

        final io.reactivex.rxjava3.core.CompletableObserver downstream;

        /**
         * Holds the scheduled task's handle, which is filled in only after scheduleDirect returns.
         */
        final io.reactivex.rxjava3.internal.disposables.SequentialDisposable resources;

        final io.reactivex.rxjava3.core.CompletableSource source;

        SubscribeOnObserver(io.reactivex.rxjava3.core.CompletableObserver downstream, io.reactivex.rxjava3.core.CompletableSource source) {
            this.downstream = downstream;
            this.source = source;
            this.resources = new io.reactivex.rxjava3.internal.disposables.SequentialDisposable();
        }

        @Override
        public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable disposable) {
            // The upstream handle is stored once; if dispose() already ran, setOnce disposes it
            // immediately.
            io.reactivex.rxjava3.internal.disposables.DisposableHelper.setOnce(this, disposable);
        }

        @Override
        public boolean isDisposed() {
            return io.reactivex.rxjava3.internal.disposables.DisposableHelper.isDisposed(get());
        }

        @Override
        public void dispose() {
            io.reactivex.rxjava3.internal.disposables.DisposableHelper.dispose(this);
            // Disposing resources as well cancels the scheduled task if it has not run yet.
            resources.dispose();
        }

        @Override
        public void onComplete() {
            // There is no thread switch here, so signals reach downstream on the source's thread.
            downstream.onComplete();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void run() {
            // Subscribes upstream from run(), so source.subscribe happens wherever the scheduler runs this
            // task.
            source.subscribe(this);
        }

    }
}
