/*
 * Shows an EPUB chapter in a paged reader web view. open builds the page HTML on a background task
 * from the book path, injecting a viewport, storage paths, stylesheets, scripts and body classes,
 * then loads it. Once rendered, notifyRendered scrolls to a stored paragraph index or to the
 * page's URL fragment. Link loads are intercepted: image links show a stored image, web and
 * app-scheme links go to the activity, footnote fragments open a pop-up, and other links open the
 * matching page of the current SKU.
 */
package com.dormedex.digitallibrary.leaf;

import R.AppLog;
import R.AppUtils;
import R.AlertHelper;

import app.ui.PriorityAsyncTask;

import app.data.AppState;
import app.data.ContentHelper;
import app.data.LibraryDataStore;

import app.highlight.PageListener;
import app.model2.BookmarkRecord;

import com.dormedex.digitallibrary.AppDirectory;
import com.dormedex.digitallibrary.AppUtil;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ReaderFragment;
import com.zenrirex.widget.DraggableLinearLayout;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class VilnaPagingEpubWebView extends VilnaPagingWebView {

    /**
     * Paragraph index to scroll to, taken from the current translation phrase id or a bookmark;
     * when null or the text "(null)", fragmentId is used instead.
     */
    private String anchorSelector;

    /**
     * URL fragment of the current page, used as the scroll target when there is no paragraph
     * index.
     */
    private String fragmentId;


    public VilnaPagingEpubWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VilnaPagingEpubWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every link load is handled here and the web view never navigates itself, because the handler
     * always returns true.
     */
    private void installUrlHandler() {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Percent-escapes are decoded first, so path and fragment are split from the
                // decoded text; a decoding failure leaves the URL unchanged.
                try {
                    url = URLDecoder.decode(url, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                AppLog.debug("URL_LOADING:", url);

                // The path is the last segment after '/', with any fragment cut off;
                // ".../ch02.xhtml#footnotes-3" gives path ch02.xhtml and fragment footnotes-3.
                String path = url.substring(url.lastIndexOf('/') + 1);
                String fragment = "";
                if (url.contains("#")) {
                    fragment = url.substring(url.indexOf("#") + 1);
                    path = path.substring(0, path.indexOf("#"));
                }

                AppLog.debug("URL_LOADING:", "path: " + path);
                AppLog.debug("URL_LOADING:", "fragment: " + fragment);


                // Checked in order, so a URL containing app_images/ is handled as an image even if
                // it starts with http.
                if (url.contains("app_images/")){
                    String[] urlSegments = url.split("/");
                    String imageFileName = urlSegments[urlSegments.length -  1];
                    String fileName = imageFileName;
                    String[] fileNameSegments = imageFileName.split(".");
                    if (fileNameSegments.length > 0) {
                        fileName = fileNameSegments[0] + "." + fileNameSegments[1];

                    }

                    // Loads the stored file record by name and decodes its bytes into a bitmap for
                    // the reader; any exception from decoding or showing is logged, not thrown.
                    LibraryDataStore.FileRecord fileRec = LibraryDataStore.loadFileRecord(mainActivity, fileName, true, true, false, false);
                    if (fileRec != null) {
                        try {
                            byte[] b = fileRec.fileBytes;
                            Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
                            readerController.showPdfImage(bmp, -1);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }

                } else if (url.startsWith("http")) {
                    mainActivity.resolveSimpleUrl(url);

                } else if (url.startsWith("dormedex")) {
                    mainActivity.handleOpenUrl(Uri.parse(url));

                } else if (fragment.startsWith("footnotes")) {
                    // Footnote pop-up anchored to the link whose href ends with the fragment, with
                    // "y" set to this view's height.
                    HashMap<String, String> phraseInfo = new HashMap<String, String>();
                    phraseInfo.put("category", "epub");
                    phraseInfo.put("filename", path);
                    phraseInfo.put("footnote-id", fragment);
                    phraseInfo.put("lid", path + "#" + fragment);
                    phraseInfo.put("selectorToAnchor", String.format("a[href$=\"%s\"]", fragment));
                    phraseInfo.put("y", Integer.toString(getHeight()));
                    readerController.getHtmlPopUp().showPhrase(phraseInfo, null, null, VilnaPagingEpubWebView.this, false);

                } else {
                    // Other links are resolved by file name within the current SKU; an empty path
                    // or an unknown file is ignored.
                    if (path.length() > 0) {
                        String sku = AppState.getCurrentSku();

                        String pageId = LibraryDataStore.getPageIdByFilenameAndSku(mainActivity, path, sku);
                        if (pageId != null) {
                            mainActivity.openPageBySku(pageId, false, null);
                        }
                    }
                }

                return true;

            }
        });
    }

    /**
     * With a script interface present, scrolls to paragraph number anchorSelector through the
     * jQuery :eq selector, or else to a link ending with, or an element whose id equals, the
     * fragment id, then refreshes the layout.
     */
    @Override
    protected void notifyRendered() {
        super.notifyRendered();

        if (getJSInterface() != null) {

            if (anchorSelector != null && !AppUtils.nullSafeEquals(anchorSelector, "(null)")) {

                String selector = String.format("p:eq(%s)", anchorSelector);
                String callbackForScroll = String.format("selectorX('%s',%s)", selector, "false");

                getJSInterface().callScroll(callbackForScroll, "0", "", true, true);

            } else {
                String selector = String.format("a[href$=\"%s\"], [id=\"%s\"]", fragmentId, fragmentId);
                String callbackForScroll = String.format("selectorX('%s',%s)", selector, "false");

                getJSInterface().callScroll(callbackForScroll, "0", "", true, true);
            }

            refreshLayout(true);
        }
    }

    @Override
    protected void initialize(Context context) {
        super.initialize(context);

        // EPUB pages are laid out left to right.
        setRTL(false);
    }

    @Override
    public void open(MainActivity mainActivity, ReaderFragment readerFragment, int tocType,
            boolean isTocNavigationEnabled, String title, String toc, String currentPageId,
            ContentValues currentPage, int numberOfTocLevels, String[] currentBookmarkArray,
            DraggableLinearLayout slatableLayout, DraggableLinearLayout statableLayout,
            PageListener pageListener) {

        // The URL handler is installed after initialize, so it replaces the client set there.
        super.initialize(mainActivity, readerFragment, null);
        installUrlHandler();
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        this.mainActivity = mainActivity;
        this.readerController = readerFragment;

        // Both anchors are captured before the background build starts, so they are in place
        // before the page loads and renders.
        anchorSelector = AppState.getCurrentTranslationPhraseId();
        fragmentId = this.mainActivity.getCurrentPage().getAsString("fragment");

        // The HTML is built off the main thread in doInBackground and applied in onResult; the
        // html field only records the last applied text.
        new PriorityAsyncTask() {

            private String html;

            @Override
            protected void onResult(Object result) {
                applyHtml((String) result);
            }

            // Plain string replacements: each "</head>" replacement inserts before the newly added
            // "</head>", so the two stylesheets come before jQuery and main.js. Image and link
            // paths are pointed at app storage, and the body gets epub, zoom=N, tablet or phone,
            // kitkat and column_paging classes; N is the phone zoom preference in preview and 100
            // otherwise.
            protected String buildHtml(Void... params) {
                String html = readerController.getBookPath()
                        .replace("<head>",
                                "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />")
                        .replace("images/",AppDirectory.getStoragePath() + "/")
                        .replace("<link href=\"", "<link href=\"" + AppDirectory.getStoragePath() + "/")
                        .replace("</head>","<link href=\"epub_android.css\" rel=\"stylesheet\" type=\"text/css\"/></head>")
                        .replace("</head>","<link href=\"main-android.css\" rel=\"stylesheet\" type=\"text/css\"/></head>")
                        .replace("</head>", "<script src=\"jquery2.0.3.js\"></script></head>")
                        .replace("</head>", "<script src=\"main.js\"></script></head>")
                        .replace("<body",
                                "<body class=\"epub zoom="
                                        + (readerFragment.inPreview ? PreferenceUtils.getPrefIntFromString(VilnaPagingEpubWebView.this.mainActivity, R.string.phone_zoom_key) : 100)
                                        + (AlertHelper.isTablet(VilnaPagingEpubWebView.this.mainActivity) ? " tablet" : " phone") + " kitkat column_paging\"");
                
                html = ContentHelper.replaceContentTypesWithHebrew2(html);
                html = ContentHelper.replaceOddChars(html);

                // Vilna links count as enabled only when the volume's show_vilna_links value is
                // exactly "Y"; a missing volume or value means no.
                ContentValues volume = LibraryDataStore.getVolumeById(VilnaPagingEpubWebView.this.mainActivity, AppState.getCurrentSku());
                boolean vilnaLinks = volume != null && volume.getAsString("show_vilna_links") != null
                        && volume.getAsString("show_vilna_links").equals("Y");

                html = ContentHelper.disableLinks(VilnaPagingEpubWebView.this.mainActivity, html, vilnaLinks, PreferenceUtils.getPrefBoolean(VilnaPagingEpubWebView.this.mainActivity, R.string.internal_links_key));

                return html;
            }

            // Loads with the htdocs assets as base URL, so the relative stylesheet and script
            // names resolve there; a null result moves on to the next page instead.
            protected void applyHtml(String html) {
                this.html = html;
                if (html != null) {
                    loadDataWithBaseURL("file:///android_asset/htdocs/",
                            html, "text/xml", null, null);
                } else {
                    pageListener.onNextPage();
                }

                setBackgroundColor(Color.TRANSPARENT);
                AppUtil.ignore("test_vilnaPagingEpubWebView", html);
            }


            @Override
            protected Object doInBackground(Object[] params) {
                return buildHtml((Void[])params);
            }
        }.execute(new Void[]{null});
    }

    /**
     * Uses the part of the bookmark location before the first ':' as a paragraph index, stores it
     * as the new anchor and scrolls there at once, then refreshes the layout.
     */
    public void scrollToPhrase(BookmarkRecord bookmark) {

        String[] anchorData = bookmark.location.split(":");
        anchorSelector = anchorData[0];
        String selector = String.format("p:eq(%s)", anchorSelector);
        String callbackForScroll = String.format("selectorX('%s',%s)", selector, "false");

        getJSInterface().callScroll(callbackForScroll, "0", "", true, true);
        refreshLayout(true);
    }
}
