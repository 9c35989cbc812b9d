package rx.completable;

public final class ActionCompletable extends f0.a_2 {

    final i0.a_2 action;

    public ActionCompletable(i0.a_2 action) {
        this.action = action;
    }

    @Override
    protected void e(f0.b_2 observer) {
        g0.c_2 disposable = g0.b_2.b();
        observer.a(disposable);
        // The action runs only while c() is still false after observer.a has received the handle.
        if (!disposable.c()) {
            try {
                action.run();
            } catch (Throwable t) {
                h0.b_2.b(t);
                // Once c() is true, the error goes to t0.a_2.n instead of the observer.
                if (!disposable.c()) {
                    observer.onError(t);
                    return;
                }
                t0.a_2.n(t);
                return;
            }
            if (!disposable.c()) {
                observer.onComplete();
            }
        }
    }
}
