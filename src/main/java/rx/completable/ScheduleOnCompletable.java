/*
 * Delivers the source's terminal signal on a scheduler. The source is subscribed on the caller's
 * thread, and when it completes or fails the emitter schedules itself, so run() passes the stored
 * error, or completion, to the downstream observer. ScheduledEmitter serves both as the observer
 * given upstream and as the Disposable given downstream. Its single atomic slot first holds the
 * upstream handle and later the scheduled task, so dispose() cancels whichever is current.
 */
package rx.completable;

import io.reactivex.rxjava3.core.Scheduler;

import java.util.concurrent.atomic.AtomicReference;

public final class ScheduleOnCompletable extends io.reactivex.rxjava3.core.Completable {

    final io.reactivex.rxjava3.core.CompletableSource source;

    final Scheduler scheduler;

    public ScheduleOnCompletable(io.reactivex.rxjava3.core.CompletableSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(io.reactivex.rxjava3.core.CompletableObserver observer) {
        source.subscribe(new ScheduledEmitter(observer, scheduler));
    }

    /**
     * Holds the upstream handle in its own reference and replays the terminal event through
     * scheduler.scheduleDirect.
     */
    static final class ScheduledEmitter
    extends AtomicReference<io.reactivex.rxjava3.disposables.Disposable>
    implements io.reactivex.rxjava3.core.CompletableObserver, io.reactivex.rxjava3.disposables.Disposable, Runnable {

        final io.reactivex.rxjava3.core.CompletableObserver downstream;

        final Scheduler scheduler;

        /**
         * Set in onError before scheduling so run() can tell failure from completion; run() clears
         * it after reading it.
         */
        Throwable error;

        ScheduledEmitter(io.reactivex.rxjava3.core.CompletableObserver downstream, Scheduler scheduler) {
            this.downstream = downstream;
            this.scheduler = scheduler;
        }

        @Override
        public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable disposable) {
            // Downstream receives this wrapper only when DisposableHelper.setOnce accepts the handle.
            if (io.reactivex.rxjava3.internal.disposables.DisposableHelper.setOnce(this, disposable)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public boolean isDisposed() {
            return io.reactivex.rxjava3.internal.disposables.DisposableHelper.isDisposed(get());
        }

        @Override
        public void dispose() {
            io.reactivex.rxjava3.internal.disposables.DisposableHelper.dispose(this);
        }

        @Override
        public void onComplete() {
            // replace swaps in the task handle without disposing the upstream one. If dispose()
            // already ran, replace disposes the new task instead, so nothing is delivered.
            io.reactivex.rxjava3.internal.disposables.DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            io.reactivex.rxjava3.internal.disposables.DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void run() {
            Throwable ex = error;
            if (ex != null) {
                error = null;
                downstream.onError(ex);
            } else {
                downstream.onComplete();
            }
        }
    }
}
