/*
 * Text view that, on every layout, binary-searches the largest text size at which the current text
 * fits the padded box, measuring each candidate with StaticLayout. The ceiling is the size from
 * the layout or from the last outside setTextSize call; the floor is 8 sp unless set otherwise.
 * The resizing flag tells the view's own size changes apart from outside ones. Text and setting
 * changes request a layout, which reaches refitText through onLayout. Subclasses can react through
 * onTextResized or replace fitSize.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that resizes its text to fill its box: it shrinks the text until it fits (down to the
 * minimum size) and, when growing is allowed, grows it back up to the size it was given.
 */
public class AutoResizeTextView extends AppCompatTextView {
    /**
     * Default floor in sp; the constructor converts it to pixels, the unit of every stored size.
     */
    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float maxTextSize;
    private float minTextSize;
    /**
     * Read only in refitText; with both false the text stays at its current size.
     */
    private boolean allowGrow = true;
    private boolean allowShrink = true;
    /**
     * True only while refitText applies a fitted size, so the setTextSize override does not take
     * that size as a new ceiling.
     */
    private boolean resizing;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read after super has applied style and layout attributes, so the layout's size becomes
        // the ceiling.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    public void setAllowGrow(boolean allowGrow) {
        this.allowGrow = allowGrow;
        requestLayout();
    }

    public void setAllowShrink(boolean allowShrink) {
        this.allowShrink = allowShrink;
        requestLayout();
    }

    /**
     * Sets the smallest size the text may shrink to.
     */
    public void setMinTextSize(int unit, float size) {
        // If this floor is above the ceiling, fitSize uses the ceiling as the floor instead.
        minTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        requestLayout();
    }

    /**
     * A size set from code becomes the largest size the text may grow to.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // An outside call resets the ceiling, so a caller can raise the text above the old
        // maximum; sizes applied by refitText leave it alone.
        if (!resizing)
            maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // refitText runs only from onLayout, so a text change needs a layout pass to be fitted.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fitting after super.onLayout uses the final box. Applying a size requests another
        // layout; that refit finds the same size and returns, ending the cycle.
        refitText();
    }

    /**
     * Fits the current text into the view's box now.
     */
    public void refitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        // Nothing is fitted before the view has a size or while the text is empty, so StaticLayout
        // never gets a zero width.
        if (width <= 0 || height <= 0 || text == null || text.length() == 0)
            return;
        float current = getTextSize();
        float size = fitSize(text, width, height);
        // Example: text at 40 px that fits only at 30 px shrinks unless allowShrink is false. An
        // equal size also returns here, which stops the layout cycle.
        if ((size < current && !allowShrink) || (size > current && !allowGrow) || size == current)
            return;
        resizing = true;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        resizing = false;
        onTextResized(size);
    }

    /**
     * Called after the text size changed; the new size is in pixels.
     */
    protected void onTextResized(float textSizePx) {
    }

    /**
     * Largest size between the minimum and the maximum at which the text fits width x height.
     */
    protected float fitSize(CharSequence text, int width, int height) {
        // Taking the smaller value keeps the search range from being inverted when the floor
        // exceeds the ceiling.
        float lo = Math.min(minTextSize, maxTextSize);
        float hi = maxTextSize;
        if (fits(text, width, height, hi))
            return hi;
        // Halves the range until it is within half a pixel. Floor 24 and ceiling 48 take six
        // steps, as the range goes 24, 12, 6, 3, 1.5, 0.75, 0.375.
        while (hi - lo > 0.5f) {
            float mid = (lo + hi) / 2f;
            if (fits(text, width, height, mid))
                lo = mid;
            else
                hi = mid;
        }
        // lo is the largest size shown to fit, or the floor when none fits, so text too long even
        // at the minimum is set to the minimum and may overflow.
        return lo;
    }

    private boolean fits(CharSequence text, int width, int height, float size) {
        // Works on a copy, so trying sizes does not change the size the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        // Values under 1 and Integer.MAX_VALUE count as no line limit; any other limit rejects a
        // layout that needs more lines, whatever its height.
        int maxLines = getMaxLines();
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE && layout.getLineCount() > maxLines)
            return false;
        // The layout height includes line spacing and font padding, matching what the view draws.
        return layout.getHeight() <= height;
    }
}
