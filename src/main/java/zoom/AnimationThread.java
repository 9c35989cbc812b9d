package zoom;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Creates a thread that loops and calls its animation update method before sleeping for a number of milliseconds.
 */
public class AnimationThread extends Thread {

    // Properties.
    private final WeakReference viewRef; // The parent view of the objects that are being manipulated.
    private Animation animation; // The animation to run

    // State.
    private volatile boolean running = false; // True if the thread's loop is running
    private volatile boolean animating = false; // True if the animation is active and being called
    private long lastUpdate = -1; // The last time the animate method was called

    private float frameInterval = 32.0f; // The target frame interval in milliseconds
    private static final long MINIMUM_SLEEP_DELAY = 10; // The minimum amount of time in between times the thread is suspended

    /**
     * The view is held weakly so this thread does not keep it alive; stopAnimation clears the
     * reference so no further updates reach it.
     */
    public AnimationThread(Zoomable parentView, String threadName) {
        super(threadName);
        this.viewRef = new WeakReference(parentView);
    }

    /**
     * Resetting lastUpdate here keeps the first frame from measuring time since -1 or a stale
     * update. This is synchronized because notifyAll needs the monitor that run waits on.
     */
    public synchronized void resumeAnimation() {
        this.lastUpdate = System.currentTimeMillis();
        this.animating = true;
        this.notifyAll();
    }

    public void pause() {
        this.animating = false;
    }

    public synchronized void stopAnimation() {
        this.running = false;
        this.animating = false;
        this.viewRef.clear();
        this.notifyAll();
    }

    /**
     * resumeAnimation restarts timing, so a new animation's first elapsed time is measured from
     * this call.
     */
    public void setAnimation(Animation animation) {
        if (this.animating) this.pause();
        this.animation = animation;
        this.resumeAnimation();
    }

    /**
     * The main body of the animation thread.
     */
    @Override
    public void run() {
        this.running = true;
        while (this.running) {

            // Leaves this loop when update returns false, when pause or stopAnimation clears
            // animating, or when no animation is set. The thread then waits for resumeAnimation.
            while (this.animating && this.animation != null) {
                final long currentTime = System.currentTimeMillis();
                final long elapsedTime = currentTime - this.lastUpdate;

                Reference viewRef = this.viewRef;
                final Zoomable view = viewRef != null ? (Zoomable) viewRef.get() : null;
                if (view != null) {
                    // Only instruct the animation to update itself if the elapsed time is greater than the frame interval
                    if (elapsedTime > this.frameInterval) {
                        // A false result ends the loop after this frame's invalidate.
                        if (!this.animation.update(view, elapsedTime)) this.animating = false;
                        view.invalidate();
                        // Only moves forward when a frame runs, so skipped passes add to the next
                        // elapsed time.
                        lastUpdate = currentTime;
                    }

                    // Sleep to mimic the update interval
                    long remainingTime = 32 - elapsedTime;
                    // Example: elapsed 20 sleeps 12 ms; elapsed 25 would give 7, so it is raised
                    // to 10. Interrupts are swallowed and the loop carries on.
                    if (remainingTime < MINIMUM_SLEEP_DELAY) {
                        remainingTime = MINIMUM_SLEEP_DELAY;
                    }

                    try {
                        Thread.sleep(remainingTime);
                    } catch (InterruptedException ignored) { }
                }
            }

            // running is checked under the lock so the wait starts only while the loop should
            // continue.
            synchronized (this) {
                if (this.running) {
                    try {
                        this.wait();
                    } catch (InterruptedException ignored) { }
                }
            }
        }
    }

}
