package rx.completable;

import f0.h_2;

import java.util.concurrent.atomic.AtomicReference;

public final class SubscribeOnCompletable extends f0.a_2 {

    final h_2 scheduler;

    final f0.c_2 source;

    public SubscribeOnCompletable(f0.c_2 source, h_2 scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void e(f0.b_2 observer) {
        SubscribeOnObserver sos = new SubscribeOnObserver(observer, source);
        // Downstream gets the wrapper before scheduling, so it can call dispose() before source.a
        // runs.
        observer.a(sos);

        g0.c_2 d = scheduler.d(sos);

        // The value from scheduler.d is kept in resources, which dispose() also disposes.
        sos.resources.a(d);
    }

    static final class SubscribeOnObserver
    extends AtomicReference<g0.c_2>
    implements f0.b_2, g0.c_2, Runnable {

        final f0.b_2 downstream;

        final j0.d_2 resources;

        final f0.c_2 source;

        SubscribeOnObserver(f0.b_2 downstream, f0.c_2 source) {
            this.downstream = downstream;
            this.source = source;
            this.resources = new j0.d_2();
        }

        @Override
        public void a(g0.c_2 disposable) {
            j0.a_2.f(this, disposable);
        }

        @Override
        public boolean c() {
            return j0.a_2.b(get());
        }

        @Override
        public void dispose() {
            j0.a_2.a(this);
            resources.dispose();
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void run() {
            // Subscribes upstream from run(), so source.a happens wherever the scheduler runs this
            // task.
            source.a(this);
        }

    }
}
