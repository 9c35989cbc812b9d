package zoom;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A gesture listener whose only job is to capture the velocity of the fling event.
 */
public class VelocityListener extends GestureDetector.SimpleOnGestureListener  {

    private float velocityX; // The fling event's X velocity
    private float velocityY; // The fling event's Y velocity

    public float getVelocityX() { return this.velocityX; }

    public float getVelocityY() { return this.velocityY; }

    /**
     * Keeps the latest fling velocities in pixels per second until the next fling; both read 0
     * before any fling. Returning true marks the fling as handled.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        return true;
    }
}
