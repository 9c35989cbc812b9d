/*
 * Builds the footnote pane's XML on a background thread and loads it into the footnote web view on
 * completion. buildPageXml adds attributes to the page element: zoom, sub-note placement,
 * language, vertical layout, print page numbers and footnote type, taken from preferences and
 * fragment flags. It then optionally rewrites the XML through ContentHelper's notes builder and
 * disables links. renderFootnotes inserts an XSL stylesheet instruction and registers a
 * FootnoteRenderFinishedListener when follow-up actions were requested. It then loads the XML and
 * configures zoom, pop-ups and overscroll. buildPageXml may set outer.lastRef, which that listener
 * reads to pick a sync-scroll source.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;
import R.EventTracker;

import android.webkit.WebView;

import app.data.AppState;
import app.data.ContentHelper;
import app.data.LibraryDataStore;
import app.ui.PriorityAsyncTask;

import com.zenrirex.widget.PagingWebView;

import java.util.ArrayList;

class FootnoteRenderTask extends PriorityAsyncTask<Void, Void, String> {
    final ReaderFragment outer;
    /**
     * Phrases to highlight after rendering; null means no highlighting.
     */
    final ArrayList phrases;
    /**
     * Phrase to scroll to after rendering; null means no scroll.
     */
    final String scrollPhrase;
    final boolean syncScroll;

    FootnoteRenderTask(ReaderFragment readerFragment, ArrayList phrases, String scrollPhrase, boolean syncScroll) {
        this.outer = readerFragment;
        this.phrases = phrases;
        this.scrollPhrase = scrollPhrase;
        this.syncScroll = syncScroll;
    }

    @Override
    protected String doInBackground(Void... voidArr) {
        return buildPageXml(voidArr);
    }

    @Override
    protected void onResult(String str) {
        renderFootnotes(str);
    }

    protected String buildPageXml(Void... voidArr) {
        int i;
        boolean prefBoolean = PreferenceUtils.getPrefBoolean(this.outer.mainActivity, 2131887160);
        // currentTitle is used only when footnoteMode is on and a sample update is needed;
        // otherwise appXml is used. renderFootnotes tests the same condition to choose the
        // stylesheet, so the two must stay in step.
        String str = (!this.outer.footnoteMode || !AppState.isSampleUpdateNeeded(this.outer.mainActivity)) ? this.outer.appXml : this.outer.currentTitle;
        int prefIntFromString = PreferenceUtils.getPrefIntFromString(this.outer.mainActivity, 2131887158);
        // Preview reads zoom from its own key, and compactZoom outside preview forces 200 over
        // either preference.
        if (this.outer.inPreview) {
            prefIntFromString = PreferenceUtils.getPrefIntFromString(this.outer.mainActivity, 2131887318);
        }
        boolean z = this.outer.inPreview;
        if (this.outer.compactZoom && !z) {
            prefIntFromString = 200;
        }
        String str2 = "";
        // Paging web views get an extra " column_paging" token appended to the zoom attribute
        // value.
        if (this.outer.footnoteWebView instanceof PagingWebView) {
            str2 = " column_paging";
        }
        String str3 = str2;
        String str4 = "kitkat";
        String prefString = PreferenceUtils.getPrefString(this.outer.mainActivity, 2131887306);
        // Yerushalmi volumes take sub-note placement from a separate preference key.
        if (LibraryDataStore.isYerushalmiVolume(this.outer.mainActivity, AppState.getCurrentSku())) {
            prefString = PreferenceUtils.getPrefString(this.outer.mainActivity, 2131887311);
        }
        // Map the sub-notes preference to the stylesheet's placement value; anything unrecognised is shown inline
        if (this.outer.hideTitle || AppUtils.nullSafeEquals(prefString, this.outer.mainActivity.getString(2131887118))) {
            i = prefIntFromString;
            prefString = "bottom";
        } else if (AppUtils.nullSafeEquals(prefString, this.outer.mainActivity.getString(2131887120))) {
            i = prefIntFromString;
            prefString = "inline";
        } else if (AppUtils.nullSafeEquals(prefString, this.outer.mainActivity.getString(2131887121))) {
            i = prefIntFromString;
            prefString = "inlinecollapsed";
        } else if (AppUtils.nullSafeEquals(prefString, this.outer.mainActivity.getString(2131887119))) {
            i = prefIntFromString;
            prefString = "hidden";
        } else {
            i = prefIntFromString;
            prefString = "inline";
        }
        // Inserts zoom attributes after "<page". For zoom 100 in a PagingWebView with inline notes
        // this gives <page zoom="100 kitkat column_paging" zoomint="100" subnotes="inline".
        String replaceAllOccurrences = AppUtil.replaceAllOccurrences(str, "<page", "<page zoom=\"" + i + " " + str4 + str3 + "\" zoomint=\"" + i + "\"" + String.format(" subnotes=\"%s\"", new Object[]{prefString}));
        String format = String.format(" volume-language=\"%s\" vertical=\"%s\"", new Object[]{AppState.getLanguageCode(this.outer.mainActivity), this.outer.isBackEnabled ? "vertical" : ""});
        // The print-page-numbers attribute is added only when the text lacks it, so it is never
        // written twice.
        if (!replaceAllOccurrences.contains("showprintpagenumbers") && PreferenceUtils.getPrefBoolean(this.outer.mainActivity, 2131887310)) {
            format = format + " showprintpagenumbers=\"yes\"";
        }
        // With autoSelect, lastRef becomes "regular" for main layout 0 and "translation"
        // otherwise. It is also emitted as the footnote-type attribute.
        if (this.outer.autoSelect) {
            ReaderFragment readerFragment = this.outer;
            readerFragment.lastRef = "";
            if (AppState.getMainFragmentLayout() == 0) {
                this.outer.lastRef = "regular";
            } else {
                this.outer.lastRef = "translation";
            }
            format = format + " footnote-type=\"" + this.outer.lastRef + "\"";
        }
        // This second insertion lands directly after "<page", so these attributes come before the
        // zoom attributes added earlier.
        String replaceAllOccurrences2 = AppUtil.replaceAllOccurrences(replaceAllOccurrences, "<page", "<page " + format);
        if (this.outer.footnoteMode) {
            replaceAllOccurrences2 = ContentHelper.buildPageXml(this.outer.mainActivity, this.outer, "notes", replaceAllOccurrences2);
        }
        // Link disabling depends on whether the menu is open and on a boolean preference read at
        // the start.
        return ContentHelper.disableLinks(this.outer.mainActivity, replaceAllOccurrences2, this.outer.isMenuOpen, prefBoolean);
    }

    protected void renderFootnotes(String str) {
        String str2;
        // The result is dropped if the fragment was destroyed or the footnote view is gone by the
        // time the task finishes.
        if (!this.outer.destroyed && this.outer.footnoteWebView != null) {
            EventTracker.recordProperty("instantiateTranslation", "startingFootnoteRender");
            if (!this.outer.footnoteMode || !AppState.isSampleUpdateNeeded(this.outer.mainActivity)) {
                str2 = "footnotes.xsl";
            } else {
                str2 = "chumash-original.xsl";
            }
            // The stylesheet instruction is placed after an XML declaration ending in
            // standalone="yes"?>. Without that exact text no stylesheet reference is added.
            String unescapeVolumeName = ContentHelper.unescapeVolumeName(AppUtil.replaceAllOccurrences(str, "standalone=\"yes\"?>", "standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"" + AppDirectory.getSubDir() + str2 + "\"?>"));
            // Follow-up actions are wired up only on the first load, with content ready and
            // hasNextPage set; otherwise the requested highlights and scroll never run.
            if ((this.phrases != null || this.scrollPhrase != null || this.syncScroll) && this.outer.isFirstLoad && this.outer.contentReady && this.outer.hasNextPage) {
                this.outer.footnoteWebView.setOnRenderListener(new FootnoteRenderFinishedListener(this));
            }
            // The base URL points at the asset htdocs folder, so relative references in the XML
            // resolve there.
            this.outer.footnoteWebView.loadDataWithBaseURL("file:///android_asset/htdocs/", unescapeVolumeName, "text/xml", (String) null, (String) null);
            AppUtil.ignore("test_notesWebView", unescapeVolumeName);
            this.outer.footnoteWebView.setBackgroundColor(0);
            // Text zoom uses the same preview or normal key as buildPageXml, but without the
            // compactZoom override of 200.
            int i = this.outer.inPreview ? 2131887318 : 2131887158;
            this.outer.footnoteWebView.setTextZoom(PreferenceUtils.getPrefIntFromString(this.outer.mainActivity, i));
            if (this.outer.htmlPopUp2 != null) {
                // Both pop-ups are initialised with the same pixel size, this fragment and
                // splitView.
                this.outer.htmlPopUp2.init(this.outer.mainActivity, this.outer.mainActivity.getResources().getDimensionPixelSize(2131166007), this.outer, this.outer.splitView);
                this.outer.bnhPopUp3.init(this.outer.mainActivity, this.outer.mainActivity.getResources().getDimensionPixelSize(2131166007), this.outer, this.outer.splitView);
            }
            ReaderFragment readerFragment = this.outer;
            // Overscroll handling links the footnote view to the fragment's content container.
            readerFragment.attachOverScrollListener((WebView) readerFragment.footnoteWebView, this.outer.contentContainer, true);
        }
    }
}
