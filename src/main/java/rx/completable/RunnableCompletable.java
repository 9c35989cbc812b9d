package rx.completable;

public final class RunnableCompletable extends f0.a_2 {

	final Runnable runnable;

	public RunnableCompletable(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	protected void e(f0.b_2 observer) {
		g0.c_2 disposable = g0.b_2.b();
		observer.a(disposable);
		// The runnable runs only if c() is still false after observer.a.
		if (!disposable.c()) {
			try {
				runnable.run();
			} catch (Throwable t) {
				h0.b_2.b(t);
				// Errors reach the observer only while c() is false.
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
