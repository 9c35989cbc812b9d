/*
 * Full-screen dialog showing either an HTML asset or a remote page in a web view, with back,
 * forward and close controls. onActivityCreated finds the views first, since the client, key
 * listener and click listener all use those fields. Offline, it shows an error text in place of
 * the web view; online, it enables JavaScript and installs a client that updates button visibility
 * after each load. Content comes from the arguments: an asset path in ARG_KEY_DATA takes priority
 * over ARG_KEY_URL. The hardware back key walks web history and dismisses only when there is none.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.navigation.BaseDialogFragment.DisplayMode;

import com.zenrirex.widget.AutoButton;
import com.zenrirex.widget.AutoFitTextView;
import com.zenrirex.widget.CustomWebView;

public class WebViewOverlayFragment extends AppFragment {

    /**
     * Assigned in onActivityCreated; the web client callback, key listener and click listener all
     * read it.
     */
    private CustomWebView webView;
    private AutoButton closeButton;
    private AutoButton forwardButton;
    private AutoButton backButton;
    private AutoFitTextView titleView;
    private ViewGroup buttonContainer;
    private TextView messageView;

    public WebViewOverlayFragment() {
        setThemeRes(R.style.Theme_DSP_Alert_Dialog);
        setDisplayMode(DisplayMode.ALWAYS_FULLSCREEN);
    }

    @Override
    public String getFragmentTag() {
        return "DFragmentWebViewOverlay";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_overlay, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.buttonContainer = (ViewGroup) findViewByIdSafe(R.id.button_header);
        this.backButton = (AutoButton) findViewByIdSafe(R.id.button_back);
        this.forwardButton = (AutoButton) findViewByIdSafe(R.id.button_forward);
        this.titleView = (AutoFitTextView) findViewByIdSafe(R.id.text_title);
        this.closeButton = (AutoButton) findViewByIdSafe(R.id.button_close);
        this.webView = (CustomWebView) findViewByIdSafe(R.id.web_content);
        this.messageView = (TextView) findViewByIdSafe(R.id.text_error);


        // Offline, the message replaces the web view; content is still loaded further down.
        boolean connected = AppUtils.isNetworkConnected(this.activity);
        if (!connected) {
            this.messageView.setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.GONE);
        } else {
            this.messageView.setVisibility(View.GONE);
            this.webView.setVisibility(View.VISIBLE);
            // JavaScript is enabled only in the connected branch.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (webView.canGoBack()) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.GONE);
                    }
                    if (webView.canGoForward()) {
                        forwardButton.setVisibility(View.VISIBLE);
                    } else {
                        forwardButton.setVisibility(View.GONE);
                    }
                }

            });
        }

        // One shared listener is given only to direct children of the header that are Button or
        // ImageButton; nested views and other types are not wired.
        OverlayClickListener clickListener = new OverlayClickListener();
        for (int i = 0; i < this.buttonContainer.getChildCount(); i++) {
            View view = this.buttonContainer.getChildAt(i);
            if ((view instanceof Button) || (view instanceof ImageButton)) {
                view.setOnClickListener(clickListener);
            }
        }

        // getArguments must be non-null here, or this and the reads below throw.
        this.titleView.setText(getArguments().getString("ARG_KEY_TITLE"));

        // ARG_KEY_DATA holds an asset path whose text is read and loaded with the htdocs asset
        // folder as base URL, so relative links and images resolve there. A read failure is logged
        // and nothing loads.
        String content = getArguments().getString("ARG_KEY_DATA");
        if (content != null) {
            try {
                content = AppUtils.readAssetText(this.activity, content);
                this.webView.loadDataWithBaseURL("file:///android_asset/htdocs/", content, "text/html", null, null);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } else {
            // Used only when ARG_KEY_DATA is absent; it is loaded even when offline.
            content = getArguments().getString("ARG_KEY_URL");
            this.webView.loadUrl(content);
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key release is handled, so one press acts once. Returning true
                // suppresses the dialog's default cancel, letting web history go back first.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public String getScreenName() {
        return "WebViewFragmentOverlay";
    }

    private class OverlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Back and forward move the web view's history directly; close dismisses. Any other id
            // does nothing.
            int id = v.getId();
            switch (id) {
                case R.id.button_back:
                    webView.goBack();
                    break;
                case R.id.button_forward:
                    webView.goForward();
                    break;
                case R.id.button_close:
                    dismiss();
                    break;
            }
        }
    }
}
