package rx.completable;

import f0.h_2;

import java.util.concurrent.atomic.AtomicReference;

public final class ScheduleOnCompletable extends f0.a_2 {

    final f0.c_2 source;

    final h_2 scheduler;

    public ScheduleOnCompletable(f0.c_2 source, h_2 scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void e(f0.b_2 observer) {
        source.a(new ScheduledEmitter(observer, scheduler));
    }

    /**
     * Holds the upstream handle in its own reference and replays the terminal event through
     * scheduler.d.
     */
    static final class ScheduledEmitter
    extends AtomicReference<g0.c_2>
    implements f0.b_2, g0.c_2, Runnable {

        final f0.b_2 downstream;

        final h_2 scheduler;

        Throwable error;

        ScheduledEmitter(f0.b_2 downstream, h_2 scheduler) {
            this.downstream = downstream;
            this.scheduler = scheduler;
        }

        @Override
        public void a(g0.c_2 disposable) {
            // Downstream receives this wrapper only when j0.a_2.f accepts the handle.
            if (j0.a_2.f(this, disposable)) {
                downstream.a(this);
            }
        }

        @Override
        public boolean c() {
            return j0.a_2.b(get());
        }

        @Override
        public void dispose() {
            j0.a_2.a(this);
        }

        @Override
        public void onComplete() {
            j0.a_2.d(this, scheduler.d(this));
        }

        @Override
        public void onError(Throwable e) {
            // Stored before scheduling so run() can tell onError from onComplete; a null error
            // means completion.
            error = e;
            j0.a_2.d(this, scheduler.d(this));
        }

        @Override
        public void run() {
            Throwable ex = error;
            if (ex != null) {
                // Cleared before delivery so the emitter no longer holds the throwable.
                error = null;
                downstream.onError(ex);
            } else {
                downstream.onComplete();
            }
        }
    }
}
