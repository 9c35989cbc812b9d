package zoom;

/**
 * AnimationThread calls this repeatedly; returning false stops the calls until resumeAnimation
 * runs again.
 */
public interface Animation {

    /**
     * Updates an animation with logic (time) for changing values.
     * @param parentView The view that contains the animated content
     * @param elapsedTime The elapsed time since the last update
     * @return False if the animation is done and should be terminated, true otherwise
     */
    boolean update(Zoomable parentView, long elapsedTime);

}
