/*
 * Checks that a ThreadPoolTask computes its result off the main thread and hands it to
 * onPostExecute on the main looper's thread. The task records which thread runs each callback. The
 * test waits for the background result through get, then pumps the main looper until the
 * post-execute callback has fired, and compares the recorded threads.
 */
package R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Work runs on a pool thread and its result is delivered on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThreadPoolTaskTest {

    @Test
    public void resultComesBackOnTheMainThread() throws Exception {
        final Thread main = Looper.getMainLooper().getThread();
        // AtomicReference holders let the anonymous task write values from other threads that the
        // test thread reads once the callbacks have run.
        final AtomicReference<Thread> workThread = new AtomicReference<>();
        final AtomicReference<Thread> resultThread = new AtomicReference<>();
        final AtomicReference<Integer> result = new AtomicReference<>();

        ThreadPoolTask<Integer, Void, Integer> task = new ThreadPoolTask<Integer, Void, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                workThread.set(Thread.currentThread());
                // With the arguments 2 and 3 the sum is 5, which both get and onPostExecute must
                // report.
                return params[0] + params[1];
            }

            @Override
            protected void onPostExecute(Integer sum) {
                resultThread.set(Thread.currentThread());
                result.set(sum);
            }
        }.runOnThreadPool(2, 3);

        assertEquals(Integer.valueOf(5), task.get(5, TimeUnit.SECONDS));
        // get only proves the background work finished, while onPostExecute is delivered through
        // the main looper. The loop idles that looper repeatedly, up to 6000 rounds of about 10
        // ms, until the result appears.
        for (int i = 0; i < 6000 && result.get() == null; i++) { // a minute of waits
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(Integer.valueOf(5), result.get());
        // workThread must differ from the main looper's thread and resultThread must be that very
        // thread object, hence assertNotSame and assertSame.
        assertNotSame(main, workThread.get());
        assertSame(main, resultThread.get());
    }
}
