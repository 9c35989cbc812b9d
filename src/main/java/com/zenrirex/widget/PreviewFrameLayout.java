/*
 * Shrinks the measure specs to the aspect ratio before FrameLayout measures its children, so the
 * children get exact sizes; setAspectRatio asks for a new layout only when the ratio changes.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame that keeps the camera preview at the camera's aspect ratio (width / height): it fits the
 * largest box of that ratio into the space it is given.
 */
public class PreviewFrameLayout extends FrameLayout {

    private double aspectRatio = 4.0 / 3.0;

    public PreviewFrameLayout(Context context) {
        super(context);
    }

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        if (ratio <= 0.0) throw new IllegalArgumentException("ratio must be positive");
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When either given size is zero, the specs pass through unchanged.
        if (width > 0 && height > 0) {
            // Example at 4:3: 1000 by 600 is too wide, so the width becomes 800; 600 by 1000 keeps
            // its width and gets height 450. Adding 0.5 before truncating rounds to the nearest
            // pixel.
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio + 0.5);
            } else {
                height = (int) (width / aspectRatio + 0.5);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
