package zoom;

import android.graphics.PointF;

/**
 * Animates the scale and position of the view's image toward a target scale.
 */
public class ZoomAnimation implements Animation {

    // Listener.
    private ZoomAnimationListener listener;

    // State.
    private boolean firstFrame = true; // True when this animation has been invoked for the first time
    private long duration = 200; // The duration of the animation
    private long elapsed = 0;

    // The focus point.
    private float focusX;
    private float focusY;

    // The target scale.
    private float targetScale;

    // The target position.
    private float endX;
    private float endY;

    // The starting scale.
    private float startScale;

    // The starting position.
    private float startX;
    private float startY;

    // The deltas (change amount) for the x and y position.
    private float deltaX;
    private float deltaY;

    // The delta for scale.
    private float deltaScale;

    /**
     * Must be called before reuse. Otherwise the old start values are kept and elapsed is already
     * past duration, so the next update completes at once.
     */
    public void reset() {
        this.firstFrame = true;
        this.elapsed = 0;
    }

    public void setEndPosition(float endX, float endY) {
        this.endX = endX;
        this.endY = endY;
    }

    public void setFocusX(float focusX) {
        this.focusX = focusX;
    }

    public void setFocusY(float focusY) {
        this.focusY = focusY;
    }

    public void setTargetScale(float targetScale) {
        this.targetScale = targetScale;
    }

    public void setListener(ZoomAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean update(Zoomable parentView, long elapsedTime) {

        // This is how we keep state from the first frame
        if (this.firstFrame) {
            this.firstFrame = false;
            this.startX = parentView.getImageX();
            this.startY = parentView.getImageY();
            this.startScale = parentView.getScale();
            this.deltaScale = this.targetScale - startScale;

            // Example: focus (100,100), start (0,0), scale 1 to 2. The distance of about 141
            // doubles along the same angle, giving (-100,-100), so the delta is (-100,-100).
            if (this.deltaScale > 0) {
                // Zooming in: move the image away from the focus point in proportion to the scale change
                PinchTracker pinch = new PinchTracker();
                pinch.setFirstPoint(new PointF(this.focusX, this.focusY));
                pinch.setSecondPoint(new PointF(this.startX, this.startY));
                pinch.calculateAngle();
                pinch.distance = pinch.calculateDistance() * (this.targetScale / this.startScale);
                pinch.updateSecondPoint();
                this.deltaX = pinch.secondPoint.x - this.startX;
                this.deltaY = pinch.secondPoint.y - this.startY;
            } else {
                // When zooming out or keeping the scale, the image moves to the end position set
                // by setEndPosition.
                this.deltaX = this.endX - this.startX;
                this.deltaY = this.endY - this.startY;
            }
        }

        // Update the elapsed time.
        this.elapsed += elapsedTime;

        // Now, calculate the "delta". This value is interpreted in various way depending on how the animation is invoked.
        float delta = (this.elapsed / (float)this.duration);

        // Should we continue this animation?
        boolean active = true;

        // If the delta is greater than 1 "all the way through", we will just set it to 1 and cancel the animation after this update cycle.
        if (delta > 1) {
            delta = 1;
            active = false;
        }

        // A frame with zero elapsed time sends no update. Without a listener the animation still
        // runs its course but changes nothing.
        if (delta > 0) {
            // Next, calculate the scale.
            // Scale = start scale + (change in scale * delta)
            final float scale = this.startScale + (this.deltaScale * delta);
            final float x = this.startX + (this.deltaX * delta);
            final float y = this.startY + (this.deltaY * delta);
            if (this.listener != null) {
                this.listener.onUpdate(scale, x, y);
                if (!active) {
                    this.listener.onComplete();
                }
            }
        }

        return active;
    }

}
