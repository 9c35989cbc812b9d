package zoom;

import android.content.Context;

/**
 * This surfaces "properties" of the Image View for the gesture handler to manipulate.
 */
public interface Zoomable {

    /**
     * Implemented by the image view; the animations read position and scale through it and call
     * invalidate after each frame.
     */
    Context getContext();

    boolean isReady();

    void setScale(float scale);

    float getScale();

    void postTranslate(float deltaX, float deltaY);

    GestureListener getGesturableListener();

    void setBounds(int width, int height, int x, int y);

    public int getHeight();
    public int getWidth();

    public float getImageX();
    public float getImageY();

    public int getImageHeight();
    public int getImageWidth();

    void invalidate();

}
