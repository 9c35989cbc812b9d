package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round image view that measures itself as a square.
 */
public class RoundSquareImageView extends RoundImageView {

    public RoundSquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RoundSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // Use the smaller dimension for both sides, unless the height is unknown.
        if (width >= height && height != 0) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
        else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
