package zoom;

import android.graphics.PointF;
import android.view.MotionEvent;

public class PinchTracker {

    public final PointF firstPoint = new PointF();
    public final PointF secondPoint = new PointF();
    public float distance; // The distance between firstPoint and secondPoint
    public float angle; // The angle from firstPoint to secondPoint

    /**
     * Stores the result in angle, which updateSecondPoint reads.
     */
    public float calculateAngle() {
        this.angle = GestureMath.getAngleBetweenPoints(this.firstPoint, this.secondPoint);
        return this.angle;
    }

    // Given distance and angle, derive the second point
    public void updateSecondPoint() {
        // Uses the stored angle and distance as they stand, so set or calculate them first.
        // Example: first (0,0), angle 0, distance 10 gives second (10,0).
        float distanceX = (float) Math.cos(this.angle) * this.distance;
        float distanceY = (float) Math.sin(this.angle) * this.distance;
        this.secondPoint.x = distanceX + this.firstPoint.x;
        this.secondPoint.y = distanceY + this.firstPoint.y;
    }

    public float calculateDistance() {
        this.distance = GestureMath.getDistanceBetweenPoints(this.firstPoint, this.secondPoint);
        return this.distance;
    }

    /**
     * Configures the first and second points to match the first and second pointers of a motion event.
     * @param event The motion event to extract points from
     */
    public void setFromEvent(MotionEvent event) {
        this.firstPoint.x = event.getX(0);
        this.firstPoint.y = event.getY(0);
        this.secondPoint.x = event.getX(1);
        this.secondPoint.y = event.getY(1);
    }

    /**
     * Copies the coordinates; the passed PointF is not kept.
     */
    public void setSecondPoint(PointF point) {
        this.secondPoint.x = point.x;
        this.secondPoint.y = point.y;
    }

    public void setFirstPoint(PointF point) {
        this.firstPoint.x = point.x;
        this.firstPoint.y = point.y;
    }
}
