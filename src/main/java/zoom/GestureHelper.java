package zoom;

public abstract class GestureHelper {

    /**
     * Determines whether zooming should be allowed.
     * @param view The Gesturable view
     * @return Always false
     */
    public static boolean canZoom(Zoomable view) {
        // Ignores the view; zooming is never allowed here.
        return false;
    }

}
