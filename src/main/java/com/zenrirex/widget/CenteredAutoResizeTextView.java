/*
 * Auto-resizing text view that switches its gravity between centred and the gravity it was
 * inflated with. The text length is compared with a threshold on every text change and whenever
 * the threshold is set.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * AutoResizeTextView that centres short text: while the text is no longer than the threshold it is
 * centred, longer text keeps the gravity from the layout.
 */
public class CenteredAutoResizeTextView extends AutoResizeTextView {
    /**
     * With the default -1 no text is centred, not even empty text, since length 0 is not at most
     * -1.
     */
    private int minThreshForCenter = -1;
    private int layoutGravity;
    private boolean initialized;

    public CenteredAutoResizeTextView(Context context) {
        this(context, null);
    }

    public CenteredAutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CenteredAutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Kept only here; a later outside setGravity is not recorded, so the next update may
        // switch back to this value.
        layoutGravity = getGravity();
        initialized = true;
    }

    /**
     * Text of at most this many characters is centred.
     */
    public void setMinThreshForCenter(int minThreshForCenter) {
        this.minThreshForCenter = minThreshForCenter;
        updateGravity(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateGravity(text);
    }

    private void updateGravity(CharSequence text) {
        // onTextChanged already runs from the super constructor, before the layout gravity is kept.
        if (!initialized)
            return;
        int length = text == null ? 0 : text.length();
        // Example: with threshold 3, "abc" is centred and "abcd" gets the layout gravity.
        int gravity = length <= minThreshForCenter ? Gravity.CENTER : layoutGravity;
        if (getGravity() != gravity)
            setGravity(gravity);
    }
}
