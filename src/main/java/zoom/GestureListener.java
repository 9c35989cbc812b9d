package zoom;

import android.view.MotionEvent;

/**
 * Receives detected gestures.
 */
public interface GestureListener {

    /**
     * Invokes dragging of the image view.
     *
     * @param deltaX horizontal drag distance
     * @param deltaY vertical drag distance
     */
    void onDrag(float deltaX, float deltaY);

    /**
     * Invokes the pinching of the image view.
     */
    void onPinch(float scaleFactor, float angleDegrees);

    /**
     * Like onPinch but carries no rotation angle.
     */
    void onScale(float scaleFactor);

    /**
     * Invokes panning.
     *
     * @param deltaX horizontal movement amount
     * @param deltaY vertical movement amount
     */
    void onPan(
            float deltaX,
            float deltaY
    );

    /**
     * Invokes a long press.
     *
     * @param event the long press motion event
     */
    void onLongPress(MotionEvent event);

    /**
     * Invokes a single tap.
     * @param event the tap event
     */
    boolean onSingleTapConfirmed(MotionEvent event);

    /**
     * Invokes a double tap.
     * @param event the double tap event
     */
    boolean onDoubleTap(MotionEvent event);

    /**
     * Carries both the fling velocity and this frame's change, plus whether a horizontal edge was
     * reached.
     */
    boolean onFlingMove(float velocityX, float velocityY, float changeX, float changeY, boolean isLeftOrRightEdge);

    /**
     * Edge flags are reported separately for the horizontal and vertical directions.
     */
    boolean onEdgeFling(boolean isLeftOrRightEdge, boolean isTopOrBottomEdge, float changeX, float changeY);

}
