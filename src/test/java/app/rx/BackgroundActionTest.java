/*
 * Checks BackgroundAction's threading with a recording subclass. execute hands doInBackground to a
 * worker thread, and the result is posted to the main looper. That looper runs under Robolectric
 * only when idled, so awaitDone keeps idling it until onPostExecute has run. The tests compare the
 * recorded threads with the main looper's thread. They also check that a null result and a thrown
 * exception both reach onPostExecute as null.
 */
package app.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * doInBackground runs on an io thread; onPostExecute gets the result (or null after an unhandled
 * error) on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundActionTest {

    /**
     * Records which threads ran doInBackground and onPostExecute, the delivered result, and the
     * subscription handle. The atomic fields are written on the worker or main thread and read on
     * the test thread.
     */
    private static class Recorder<R> extends BackgroundAction<String, Void, R> {
        final AtomicReference<Thread> workThread = new AtomicReference<>();
        final AtomicReference<Thread> resultThread = new AtomicReference<>();
        final AtomicReference<Object> result = new AtomicReference<>();
        final AtomicBoolean done = new AtomicBoolean();
        /**
         * Set from onSubscribe. The first test asserts that it is no longer null by the time the
         * result arrives.
         */
        Disposable handle;
        private final java.util.function.Function<String, R> work;

        Recorder(java.util.function.Function<String, R> work) {
            this.work = work;
        }

        @Override
        protected R doInBackground(String... params) {
            workThread.set(Thread.currentThread());
            // Only the first parameter is passed to the work function.
            return work.apply(params[0]);
        }

        @Override
        protected void onPostExecute(R r) {
            resultThread.set(Thread.currentThread());
            result.set(r);
            done.set(true);
        }

        @Override
        protected void onSubscribe(Disposable disposable) {
            handle = disposable;
        }

        /**
         * Idles the main looper and sleeps 10 ms per round, for up to 6000 rounds. Without idling,
         * the posted onPostExecute would never run.
         */
        void awaitDone() throws InterruptedException {
            for (int i = 0; i < 6000 && !done.get(); i++) { // a minute of waits
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertTrue("onPostExecute was not called", done.get());
        }
    }

    @Test
    public void resultIsDeliveredOnTheMainThread() throws Exception {
        // String::length on "daf" gives 3.
        Recorder<Integer> action = new Recorder<>(String::length);
        action.execute("daf");
        action.awaitDone();

        assertEquals(3, action.result.get());
        assertNotNull(action.handle);
        Thread main = Looper.getMainLooper().getThread();
        assertNotSame(main, action.workThread.get());
        assertSame(main, action.resultThread.get());
    }

    @Test
    public void aNullResultAndAnUnhandledErrorBothArriveAsNull() throws Exception {
        Recorder<String> nothing = new Recorder<>(s -> null);
        nothing.execute("x");
        nothing.awaitDone();
        assertNull(nothing.result.get());

        // The exception is thrown inside doInBackground. onPostExecute still runs on the main
        // thread and receives null.
        Recorder<String> failing = new Recorder<>(s -> {
            throw new IllegalStateException("boom");
        });
        failing.execute("x");
        failing.awaitDone();
        assertNull(failing.result.get());
        assertSame(Looper.getMainLooper().getThread(), failing.resultThread.get());
    }
}
