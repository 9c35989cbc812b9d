/*
 * Strips a MaterialCardView's extra insets in its constructor after the style has been applied, so
 * XML values for these three settings are overridden.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.card.MaterialCardView;

/**
 * Card without the compat padding and corner-overlap inset, so its content reaches the card's
 * edges on every API level.
 */
public class NoPaddingCardView extends MaterialCardView {

    public NoPaddingCardView(Context context) {
        this(context, null);
    }

    public NoPaddingCardView(Context context, AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.materialCardViewStyle);
    }

    public NoPaddingCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUseCompatPadding(false);
        setPreventCornerOverlap(false);
        // Content padding is zeroed too, so children start at the card's edge.
        setContentPadding(0, 0, 0, 0);
    }
}
