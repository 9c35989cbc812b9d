/*
 * Zooms and pans an image by composing gestures into one matrix. The scale detector multiplies the
 * running scale, clamps it to the range and scales the matrix about the fingers. The gesture
 * detector pans only while zoomed and resets on double tap. applyZoom shows the result: at 1x it
 * drops back to FIT_CENTER, otherwise it uses the MATRIX scale type, starting from the fitted
 * image's matrix the first time.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view the reader shows a page image in: pinch to zoom (1x to 4x around the fingers),
 * drag to pan while zoomed, double tap to return to the fitted image.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    /**
     * Holds only the user's zoom and pan until the first zoom past 1x, and after that the full
     * image matrix.
     */
    private final Matrix zoomMatrix = new Matrix();
    private float scale = MIN_SCALE;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: at scale 3.5, a factor of 1.5 would give 5.25, clamped to 4, so the
                // matrix grows by 4 / 3.5 ≈ 1.14; at a limit the factor is 1 and nothing changes.
                float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = next / scale;
                scale = next;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale <= MIN_SCALE) {
                    return false;
                }
                // Distances are the previous minus the current position, so negating them moves
                // the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyZoom();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    public float getCurrentZoom() {
        return scale;
    }

    public boolean isZoomed() {
        return scale > MIN_SCALE;
    }

    /** Back to the image as the layout fits it. */
    public void resetZoom() {
        scale = MIN_SCALE;
        zoomMatrix.reset();
        applyZoom();
    }

    private void applyZoom() {
        // Zooming back to 1x discards any pan, so the image returns to its fitted place.
        if (scale <= MIN_SCALE) {
            zoomMatrix.reset();
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        // The fitted image's matrix is the starting point, so zoom is relative to what was shown.
        if (getScaleType() != ScaleType.MATRIX) {
            Matrix fitted = new Matrix(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
            fitted.postConcat(zoomMatrix);
            zoomMatrix.set(fitted);
        }
        setImageMatrix(zoomMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        // gestureDetector is called first so it sees every event even when the scale detector
        // already handled one; super runs only when neither handled it.
        handled = gestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }
}
