/*
 * Wires a paged WebView to the reader. initialize stores the activity, the reader fragment and an
 * optional pop-up, registers a JSInterface bridge under the name NATIVE_INTERFACE, and installs a
 * WebViewClient that hands link clicks to the reader and refreshes layout once a page finishes.
 * destroy releases the bridge and drops those references before the platform teardown.
 */
package com.dormedex.digitallibrary.leaf;

import R.AppLog;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PopUpHTMLView;
import com.dormedex.digitallibrary.ReaderFragment;
import com.zenrirex.widget.CustomWebView;
import com.zenrirex.widget.PagingWebView;

import reader.js.JSInterface;
import app.highlight.JsHighlightView;

public abstract class LeafPagingWebView extends PagingWebView implements JsHighlightView {

	protected MainActivity mainActivity;
	protected ReaderFragment readerController;
	protected PopUpHTMLView popUpView;
	protected JSInterface javaScriptBridge;

	public LeafPagingWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public LeafPagingWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	@Override
	public void clearView2() {
		// Runs the page's clear_footnotes and clear_phrases functions in a single script.
		runJavascript("clear_footnotes(); clear_phrases();", false);
	}

	@Override
	public void destroy() {
		// The bridge is destroyed while it is still referenced, the fields are nulled, and
		// super.destroy runs last.
		if(javaScriptBridge!=null) javaScriptBridge.destroy();
		mainActivity = null;
		readerController = null;
		popUpView = null;
		javaScriptBridge = null;
		super.destroy();
	}

	public void initialize(MainActivity mainActivity, ReaderFragment readerController, PopUpHTMLView popUpView) {
		this.mainActivity = mainActivity;
		this.readerController = readerController;
		this.popUpView = popUpView;
		// The bridge gets the same three collaborators, and getJSInterface hands this same
		// instance to callers.
		this.javaScriptBridge = new JSInterface(this,mainActivity,readerController,popUpView);
		this.addJavascriptInterface(javaScriptBridge, "NATIVE_INTERFACE");

		this.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView c,String url) {
				// After the default handling, the finished view is cast to CustomWebView to call
				// refreshLayout(true), so this client only fits views of that type.
				super.onPageFinished(c,url);
				((CustomWebView) c).refreshLayout(true);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				AppLog.debug("onReceivedError");
				super.onReceivedError(view,errorCode,description,failingUrl);
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				super.onScaleChanged(view,oldScale,newScale);
				if(view!=null) view.invalidate();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AppLog.debug("URL_LOADING:", url);
				// Every URL goes to the reader fragment, and returning true stops the WebView from
				// navigating by itself.
				LeafPagingWebView.this.readerController.onLocationUrlChanged(url, LeafPagingWebView.this);
				return true;
			}
		});

		// A pop-up view always gets JS height enabled. Otherwise it is enabled unless the reader
		// is in footnote mode, so readerController must be non-null when popUpView is null.
		if(popUpView!=null)setJSHeightEnabled(true); else setJSHeightEnabled(readerController.footnoteMode?false:true);
	}

	@Override
	public JSInterface getJSInterface() {
		return javaScriptBridge;
	}
}
