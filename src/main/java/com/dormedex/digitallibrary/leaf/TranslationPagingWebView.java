/*
 * Translation reader view in paged layout that adds the PopUpHtmlView interface to the
 * pop-up-holding paging web view; its constructors only pass arguments through.
 */
package com.dormedex.digitallibrary.leaf;

import android.content.Context;
import android.util.AttributeSet;

import app.highlight.PopUpHtmlView;

public class TranslationPagingWebView extends LeafPagingWebViewPopUpHolder implements PopUpHtmlView {

    public TranslationPagingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslationPagingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
