/*
 * Translation reader view in vertical layout that adds the PopUpHtmlView interface to the vertical
 * pop-up holder; its constructors only pass arguments through.
 */
package com.dormedex.digitallibrary.leaf;

import android.content.Context;
import android.util.AttributeSet;

import app.highlight.PopUpHtmlView;

public class TranslationVerticalWebView extends LeafVerticalWebViewPopUpHolder implements PopUpHtmlView {

    public TranslationVerticalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslationVerticalWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
