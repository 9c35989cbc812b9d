package zoom;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Utility methods for mathematical part of gestures.
 */
public abstract class GestureMath {

    /**
     * Result is in radians from -π to π. With screen y pointing down, (0,0) to (0,10) gives π/2.
     */
    public static float getAngle(float originX, float originY, float endX, float endY) {
        return (float) Math.atan2((endY - originY), (endX - originX));
    }

    public static float getAngleBetweenPoints(PointF pointOne, PointF pointTwo) {
        return getAngle(pointOne.x, pointOne.y, pointTwo.x, pointTwo.y);
    }

    public static float getDistanceBetweenPoints(PointF point1, PointF point2) {
        float distanceX = point1.x - point2.x;
        float distanceY = point1.y - point2.y;
        return (float) Math.sqrt(distanceX*distanceX + distanceY*distanceY);
    }

    /**
     * Returns the distance between two pointers in a motion event.
     * @param event The motion event
     * @return The distance between the two pointers
     */
    public static float getPointerDistance(MotionEvent event) {
        // The event needs at least two pointers; index 1 is read directly.
        float distanceX = event.getX(0) - event.getX(1);
        float distanceY = event.getY(0) - event.getY(1);
        return (float)Math.sqrt((distanceX * distanceX) + (distanceY * distanceY));
    }

    /**
     * Computes the midpoint between two points. The point passed in will be modified so that it contains the midpoint.
     * @param fromX The x coordinate of the first point
     * @param fromY The y coordinate of the first point
     * @param toX The x coordinate of the second point
     * @param toY The y coordinate of the second point
     * @param point The point to update with the midpoint information.
     */
    public static void computeMidpoint(float fromX, float fromY, float toX, float toY, PointF point) {
        // Writes into the caller's point so one instance can be reused. Example: (0,0) and (10,4)
        // give (5,2).
        point.x = (fromX + toX) / 2.0f;
        point.y = (fromY + toY) / 2.0f;
    }

    /**
     * Compute the midpoint of the first two pointers of a motion event.
     * @param event The motion event
     * @param point The point to update
     */
    public static void computeMidpointOfEvent(MotionEvent event, PointF point) {
        // Uses only pointers 0 and 1; any others are ignored.
        GestureMath.computeMidpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1), point);
    }

}
