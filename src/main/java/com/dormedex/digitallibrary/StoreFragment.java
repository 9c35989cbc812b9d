/*
 * Shows a store page from the library server in a WebView with JavaScript enabled. It catches any
 * link whose last path segment is buy and passes that link's sku, type and purchaseType query
 * values to the activity's billing object instead of loading it. Every other link loads normally.
 */
package com.dormedex.digitallibrary;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.style.WebApi;

/**
 * The store: the library server's store pages (ARG_KEY_URL, a page relative to the library API's
 * base URL such as store-daf.php?id=… or store-detail.php?sku=…) shown in a WebView. A page's buy
 * link (buy?sku=…&type=…&purchaseType=…) starts that purchase in the billing module.
 */
public class StoreFragment extends AppFragment2 {
    public static final String ARG_KEY_URL = "ARG_KEY_URL";

    @Override
    protected View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (!"buy".equals(uri.getLastPathSegment())) return false;
                mainActivity.billing.launchPurchase(uri.getQueryParameter("sku"), uri.getQueryParameter("type"), Integer.parseInt(uri.getQueryParameter("purchaseType")));
                // Returning true keeps the WebView from navigating to the buy link.
                return true;
            }
        });
        // With no arguments, or no page argument, the start page store.php loads. The page string
        // is appended to the base URL unchanged, so it must be relative to that URL.
        String page = getArguments() == null ? null : getArguments().getString(ARG_KEY_URL);
        webView.loadUrl(WebApi.getBaseUrl(inflater.getContext()) + (page == null ? "store.php" : page));
        return webView;
    }
}
