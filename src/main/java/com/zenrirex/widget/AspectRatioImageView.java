/*
 * Image view that lets the normal ImageView measurement choose the width, then replaces only the
 * height using a ratio. The ratio comes from setAspectRatio, or from the drawable's intrinsic size
 * when the set ratio is zero or negative.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView whose height follows its width: by the ratio set with setAspectRatio (height / width)
 * or, when none is set, by the drawable's own proportions.
 */
public class AspectRatioImageView extends AppCompatImageView {
    private float aspectRatio;

    public AspectRatioImageView(Context context) {
        this(context, null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Height divided by width; 0 uses the drawable's proportions.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // The ratio is read only in onMeasure, so a new layout pass is needed.
        requestLayout();
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float ratio = aspectRatio;
        Drawable drawable = getDrawable();
        // Drawables without an intrinsic size (a colour reports -1) leave the height the
        // superclass measured.
        if (ratio <= 0 && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
            ratio = drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
        int width = getMeasuredWidth();
        // Example: width 300 with ratio 0.5625 gives round(168.75) = 169. The height spec is not
        // consulted here, so this height replaces even an exact height from the parent.
        if (ratio > 0 && width > 0)
            setMeasuredDimension(width, Math.round(width * ratio));
    }
}
