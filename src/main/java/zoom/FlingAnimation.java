package zoom;

public class FlingAnimation implements Animation {

    // Linked listeners.
    private FlingListenerMove listener;

    // Properties.

    // curve defaults
    private float friction = 0.85f; // Friction force to discharge initial velocity
    private float minVelocity = 10.0f; // The minimum velocity for a fling

    // Velocity vector.
    private float velocityX; // Velocity in the x direction.
    private float velocityY; // Velocity in the y direction.

    /**
     * Example: velocity 1000 px/s at 40 ms moves 40 px this frame, then the velocity drops to 850.
     * Friction is applied once per frame, so the decay depends on the frame rate.
     */
    @Override
    public boolean update(Zoomable parentView, long elapsedTime) {

        // Scale the speed so that a velocity in pixels per second yields the movement for this frame
        final float speedScale = elapsedTime / 1000.0f; // milliseconds -> seconds

        // Calculate the change in position for this frame
        final float changeX = this.velocityX * speedScale;
        final float changeY = this.velocityY * speedScale;

        // Reduce the current velocity vector so as to create the friction effect. NOTE: These need to go *after* we compute the new X and Y position.
        this.velocityX *= this.friction;
        this.velocityY *= this.friction;

        // Stays active while either component exceeds minVelocity. onMove still runs on the
        // final frame, before onComplete.
        final boolean active = Math.abs(this.velocityX) > this.minVelocity || Math.abs(this.velocityY) > this.minVelocity;
        if (this.listener != null) {
            listener.onMove(changeX, changeY);
            if (!active) {
                listener.onComplete();
            }
        }

        return active;
    }

    public void setListener(FlingListenerMove aListener) {
        this.listener = aListener;
    }

    public void setVelocityX(float aVelocityX) {
        this.velocityX = aVelocityX;
    }

    public void setVelocityY(float aVelocityY) {
        this.velocityY = aVelocityY;
    }

}
