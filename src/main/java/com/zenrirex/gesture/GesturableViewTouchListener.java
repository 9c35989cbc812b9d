/*
 * Turns touches on a GestureImageView into pans, pinch zooms and double-tap zooms. Each event goes
 * to a ScaleGestureDetector and a GestureDetector, and then down, move, up and cancel are handled
 * here. zoomTo clamps the scale between getMinScale and getMaxScale and keeps the focus point
 * fixed, while moveTo clamps or centres the image position. Limits are recomputed from the current
 * sizes on every call, and the view's GestureListener can claim taps and drags and is told of each
 * step.
 */
package com.zenrirex.gesture;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import gestureview.GestureImageView;
import gestureview.GestureListener;

/**
 * Touch listener that pans and zooms the image of a GestureImageView. The smallest scale fits the
 * image into the view (by the scale type: whole image for FIT_* / CENTER_INSIDE, filled view for
 * CENTER_CROP); the largest is the configured maximum for that scale type. The image is kept so
 * that no gap opens between its edges and the view's when it is larger than the view, and it is
 * centred when smaller. Every step is also reported to the view's GestureListener.
 */
public class GesturableViewTouchListener implements View.OnTouchListener {

    public enum DoubleTapType {
        /** Double tap toggles between the fitting scale and the larger one. */
        TOGGLE_LARGER_SMALLER_ZOOM,
        /** Double tap zooms in by a step, back to the fitting scale at the maximum. */
        ZOOM_IN_STEPS,
        /** Double tap does nothing here. */
        NONE
    }

    private static final float DEFAULT_MAX_SCALE = 3f;

    private final GestureImageView view;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private DoubleTapType doubleTapType = DoubleTapType.TOGGLE_LARGER_SMALLER_ZOOM;
    /**
     * Optional per-scale-type maximums set by configure. A null factor, or a scale type that
     * matches neither, falls back to defaultMaxScale.
     */
    private ImageView.ScaleType type1;
    private Float maxScale1;
    private ImageView.ScaleType type2;
    private Float maxScale2;
    private float defaultMaxScale = DEFAULT_MAX_SCALE;
    /**
     * Position of the previous touch event, used to compute each move's delta.
     */
    private final PointF lastTouch = new PointF();
    /**
     * moved records whether the current gesture has gone more than one pixel on either axis.
     * scaling is set by the first pinch step and stops panning until the next ACTION_DOWN.
     */
    private boolean moved;
    private boolean scaling;
    /**
     * Relative state from prepareSave, null when nothing is pending; applyRestore uses it and then
     * clears it.
     */
    private Float savedRelX;
    private Float savedRelY;
    private Float savedScale;
    private boolean released;

    public GesturableViewTouchListener(GestureImageView view) {
        this.view = view;
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                GestureListener l = view.getGesturableListener();
                if (l != null && l.onDoubleTap(e))
                    return true;
                return doubleTap(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                GestureListener l = view.getGesturableListener();
                if (l != null)
                    l.onLongPress(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                GestureListener l = view.getGesturableListener();
                return l != null && l.onSingleTapConfirmed(e);
            }
        });
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Marks the gesture as a pinch so ACTION_MOVE stops panning, then multiplies the
                // current scale by this step's factor; zoomTo clamps the result.
                scaling = true;
                zoomTo(view.getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public GesturableViewTouchListener setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public GesturableViewTouchListener setDoubleTapType(DoubleTapType doubleTapType) {
        this.doubleTapType = doubleTapType;
        return this;
    }

    /**
     * Maximum scales (relative to the fitting scale) for up to two scale types; null keeps the
     * default (3, or the one setMaximumScale gave).
     */
    public void configure(ImageView.ScaleType type1, Float maxScale1, ImageView.ScaleType type2, Float maxScale2) {
        this.type1 = type1;
        this.maxScale1 = maxScale1;
        this.type2 = type2;
        this.maxScale2 = maxScale2;
    }

    /**
     * Maximum scale (relative to the fitting scale) for the scale types configure gives none.
     */
    public void setMaximumScale(float maxScale) {
        this.defaultMaxScale = maxScale;
    }

    public PointF getLastTouchPoint() {
        return new PointF(lastTouch.x, lastTouch.y);
    }

    /**
     * The scale at which the image fits the view for the current scale type; 1 without sizes.
     */
    public float getMinScale() {
        int iw = view.getImageWidth(), ih = view.getImageHeight(), vw = view.getWidth(), vh = view.getHeight();
        if (iw <= 0 || ih <= 0 || vw <= 0 || vh <= 0)
            return 1f;
        float sx = vw / (float) iw, sy = vh / (float) ih;
        // Example: a 1000×500 image in a 500×500 view gives sx 0.5 and sy 1. CENTER_CROP takes 1,
        // so the view is filled; other types take 0.5, so the whole image shows.
        return scaleType == ImageView.ScaleType.CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    public float getMaxScale() {
        Float factor = null;
        if (scaleType == type1) factor = maxScale1;
        else if (scaleType == type2) factor = maxScale2;
        // Example: a minimum of 0.5 with no configured factor and the default of 3 gives a maximum
        // of 1.5. type1 is checked before type2 when both equal the scale type.
        return getMinScale() * (factor != null ? factor : defaultMaxScale);
    }

    /** True when the image is scaled above the fitting scale. */
    public boolean isZoomed() {
        // The 1% margin keeps float rounding after a reset from counting as zoomed.
        return view.getScale() > getMinScale() * 1.01f;
    }

    /** Back to the fitting scale, placed within the view's edges. */
    public void resetZoom() {
        view.setScale(getMinScale());
        moveTo(view.getImageX(), view.getImageY());
    }

    private float scaledWidth() {
        return view.getImageWidth() * view.getScale();
    }

    private float scaledHeight() {
        return view.getImageHeight() * view.getScale();
    }

    public boolean isAtLeftEdge() {
        return view.getImageX() >= -0.5f || scaledWidth() <= view.getWidth();
    }

    public boolean isAtRightEdge() {
        return view.getImageX() + scaledWidth() <= view.getWidth() + 0.5f || scaledWidth() <= view.getWidth();
    }

    public boolean isAtTopEdge() {
        return view.getImageY() >= -0.5f || scaledHeight() <= view.getHeight();
    }

    public boolean isAtBottomEdge() {
        return view.getImageY() + scaledHeight() <= view.getHeight() + 0.5f || scaledHeight() <= view.getHeight();
    }

    /**
     * Moves the image by dx, dy, kept within the view's edges.
     */
    public void scrollBy(float dx, float dy) {
        moveTo(view.getImageX() + dx, view.getImageY() + dy);
    }

    private void moveTo(float x, float y) {
        float w = scaledWidth(), h = scaledHeight();
        float vw = view.getWidth(), vh = view.getHeight();
        // Example: with a view 500 wide and the image scaled to 800, x is clamped to [-300, 0], so
        // 50 becomes 0 and -400 becomes -300. An image scaled to 300 wide is centred at x = 100.
        x = w <= vw ? (vw - w) / 2f : Math.min(0, Math.max(vw - w, x));
        y = h <= vh ? (vh - h) / 2f : Math.min(0, Math.max(vh - h, y));
        view.setImagePosition(x, y);
        view.invalidateView();
    }

    /**
     * Scales about the focus point, within the fitting and the maximum scale.
     */
    public void zoomTo(float scale, float focusX, float focusY) {
        float old = view.getScale();
        // The requested scale is clamped first, so pinching past a limit stops at that limit.
        float target = Math.max(getMinScale(), Math.min(getMaxScale(), scale));
        // A zero old scale would make the ratio undefined, and an unchanged target needs no move
        // or onScale report.
        if (old <= 0 || target == old)
            return;
        float ratio = target / old;
        // Keeps the image point under the focus fixed. With image x 0, focus 100 and the scale
        // doubling, x becomes 100 - 100 * 2 = -100, so the point that was at 100 is still at 100.
        float x = focusX - (focusX - view.getImageX()) * ratio;
        float y = focusY - (focusY - view.getImageY()) * ratio;
        view.setScale(target);
        moveTo(x, y);
        GestureListener l = view.getGesturableListener();
        if (l != null)
            l.onScale(target);
    }

    private boolean doubleTap(float x, float y) {
        float min = getMinScale(), max = getMaxScale(), scale = view.getScale();
        switch (doubleTapType) {
            case TOGGLE_LARGER_SMALLER_ZOOM:
                // Example with min 0.5 and max 1.5: at 0.5 the tap zooms to the midpoint 1.0, and
                // any scale above 0.525 returns to 0.5.
                zoomTo(scale > min * 1.05f ? min : (min + max) / 2f, x, y);
                return true;
            case ZOOM_IN_STEPS:
                // With min 0.5 and max 1.5, taps go 0.5, 0.75, 1.125, then 1.5 (clamped), then
                // back to 0.5, since 1.5 is at least 95% of the maximum.
                zoomTo(scale >= max * 0.95f ? min : scale * 1.5f, x, y);
                return true;
            default:
                return false;
        }
    }

    /**
     * Refits the image after the view's size changed.
     */
    public void onLayoutChanged(boolean changed) {
        if (!changed)
            return;
        // Limits follow the new view size, so a scale outside the new range is clamped before the
        // position is clamped again.
        if (view.getScale() < getMinScale() || view.getScale() > getMaxScale())
            view.setScale(Math.max(getMinScale(), Math.min(getMaxScale(), view.getScale())));
        moveTo(view.getImageX(), view.getImageY());
    }

    /**
     * Keeps the scale and the relative position, for applyRestore after a rebuild.
     */
    public void prepareSave() {
        float w = scaledWidth(), h = scaledHeight();
        // The scale is stored relative to the fitting scale and the position as a fraction of the
        // scaled size, so both carry over to a view of a different size.
        savedScale = view.getScale() / getMinScale();
        savedRelX = w > 0 ? view.getImageX() / w : 0f;
        savedRelY = h > 0 ? view.getImageY() / h : 0f;
    }

    public void applyRestore() {
        if (savedScale == null)
            return;
        // Rebuilds the absolute scale from the new fitting scale, clamped, and then the position
        // from the fractions. The saved values are cleared, so a second call does nothing.
        view.setScale(Math.max(getMinScale(), Math.min(getMaxScale(), savedScale * getMinScale())));
        moveTo(savedRelX * scaledWidth(), savedRelY * scaledHeight());
        savedScale = savedRelX = savedRelY = null;
    }

    /**
     * After release the listener ignores touches.
     */
    public void release() {
        released = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (released || view.isClosed())
            return false;
        GestureListener l = view.getGesturableListener();
        // Both detectors see every event before the switch, so a pinch or double tap is recognised
        // even while this method also pans.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                scaling = false;
                lastTouch.set(x, y);
                if (l != null) l.onDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = x - lastTouch.x, dy = y - lastTouch.y;
                // Pans only on single-finger moves outside a pinch; the listener's onDrag can take
                // the delta instead of scrollBy.
                if (!scaling && event.getPointerCount() == 1) {
                    moved = moved || Math.abs(dx) > 1 || Math.abs(dy) > 1;
                    boolean used = l != null && l.onDrag(x, y, dx, dy, moved);
                    if (!used)
                        scrollBy(dx, dy);
                }
                lastTouch.set(x, y);
                if (l != null) l.onMove(x, y);
                break;
            }
            case MotionEvent.ACTION_UP:
                if (l != null) {
                    l.onUp(x, y);
                    l.onGestureEnd(false, true, x, y);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (l != null)
                    l.onGestureEnd(true, false, x, y);
                break;
            default:
                break;
        }
        // Every event is consumed while the listener is active, so the view keeps receiving the
        // rest of the gesture.
        return true;
    }
}
