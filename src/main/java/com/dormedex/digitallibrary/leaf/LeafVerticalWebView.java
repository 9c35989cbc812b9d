/*
 * Wires a pull-style WebView to the reader. initialize stores the activity, the reader fragment
 * and an optional pop-up, registers the JSInterface bridge as NATIVE_INTERFACE, and installs a
 * WebViewClient that hands links to the reader and refreshes layout when a page finishes. destroy
 * releases the bridge and the references before the platform teardown.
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
import com.zenrirex.widget.PullWebView;

import reader.js.JSInterface;
import app.highlight.JsHighlightView;

public class LeafVerticalWebView extends PullWebView  implements JsHighlightView {

	protected MainActivity mainActivity;
	protected ReaderFragment readerController;
	protected PopUpHTMLView popUpView;
	protected JSInterface javaScriptBridge;

	public LeafVerticalWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public LeafVerticalWebView(Context context, AttributeSet attrs, int defStyle) {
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
		// The bridge is destroyed while it is still referenced, and super.destroy runs only after
		// every field is cleared.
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
		this.javaScriptBridge = new JSInterface(this,mainActivity,readerController,popUpView);
		this.addJavascriptInterface(javaScriptBridge, "NATIVE_INTERFACE");

		this.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView c,String url) {
				super.onPageFinished(c,url);
				// Layout is refreshed on this view itself, so the callback's view needs no cast.
				LeafVerticalWebView.this.refreshLayout(true);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				AppLog.debug("onReceivedError");
				super.onReceivedError(view,errorCode,description,failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AppLog.debug("URL_LOADING:", url);
				// Every URL goes to the reader fragment, and returning true keeps the WebView from
				// navigating by itself. readerController must still be set when a link fires.
				LeafVerticalWebView.this.readerController.onLocationUrlChanged(url, LeafVerticalWebView.this);
				return true;
			}
		});
		// Pop-up views always get JS height. Otherwise footnote mode turns it off, which needs a
		// non-null readerController.
		if(popUpView!=null) setJSHeightEnabled(true); else setJSHeightEnabled(readerController.footnoteMode?false:true);
	}

	@Override
	public JSInterface getJSInterface() {
		return javaScriptBridge;
	}

}
