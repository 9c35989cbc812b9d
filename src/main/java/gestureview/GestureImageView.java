/*
 * Lets the touch handler read the view's size, the image's size, position and scale, move and
 * rescale the image, then call invalidateView to redraw. getGesturableListener gives the handler
 * the owner to report gestures to.
 */
package gestureview;

import android.content.Context;
import android.widget.ImageView;

/**
 * A view showing an image (a page) that GesturableViewTouchListener pans and zooms: it exposes
 * the image's size, position and scale and redraws on invalidateView.
 */
public interface GestureImageView {
    Context getContext();

    int getWidth();

    int getHeight();

    int getImageWidth();

    int getImageHeight();

    float getImageX();

    float getImageY();

    void setImagePosition(float x, float y);

    float getScale();

    void setScale(float scale);

    ImageView.ScaleType getScaleType();

    /**
     * Insets around the image (e.g. for bars over it).
     */
    void setOffsets(int left, int top, int right, int bottom);

    boolean isClosed();

    /**
     * True while the view is pulled past its content's edge (pull-to-turn views).
     */
    default boolean isOverScrolling() {
        return false;
    }

    void invalidateView();

    GestureListener getGesturableListener();
}
