package zoom;

/**
 * onUpdate receives the interpolated scale and image position; onComplete follows the final
 * update.
 */
public interface ZoomAnimationListener {

    // Actually do the scaling.
    void onUpdate(float scale, float x, float y);

    void onComplete();

}
