/*
 * Renders one page by building XML markup in a PriorityAsyncTask and loading it into this web
 * view. The markup comes from the given xml, or from the reader's book path when xml is null. An
 * XSL stylesheet is chosen from the reader fragment's flags and linked through an inserted
 * xml-stylesheet instruction, and zoom, device and layout attributes are added to the page tag. If
 * no markup can be built, the page listener is told to go to the next page instead. Phrase
 * highlights go to the JS interface on the view's thread, and most PopUpView callbacks do nothing.
 */
package com.dormedex.digitallibrary.leaf;

import R.EventTracker;
import R.AlertHelper;
import R.AppUtils;

import app.ui.PriorityAsyncTask;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.dormedex.digitallibrary.AppConstants;
import com.dormedex.digitallibrary.AppDirectory;
import com.dormedex.digitallibrary.AppUtil;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ReaderFragment;
import com.zenrirex.widget.DraggableLinearLayout;

import app.data.AppState;
import app.data.ContentHelper;
import app.data.LibraryDataStore;

import app.highlight.PageListener;
import app.highlight.PopUpView;

import app.model2.Phrase;
import app.model2.PopUpStyle;
import app.model2.BookmarkRecord;

import java.util.ArrayList;

public class VilnaPagingWebView extends LeafPagingWebViewPopUpHolder implements PopUpView {

    public VilnaPagingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VilnaPagingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        // Right-to-left mode is set after the superclass has finished its own setup.
        setRTL(true);
    }

    @Override
    public void open(MainActivity mainActivity, ReaderFragment readerFragment, int pageIndex, boolean goToFirst, String bookName, String xml, String hebrewPageNum, ContentValues pageRecord, int screenHeight, String[] sidebarValues, DraggableLinearLayout bottomSidebar, DraggableLinearLayout bottomLeftSidebar, final PageListener listener) {
        // The task reads the fragment through this final alias. A null reader makes doInBackground
        // return null, and onResult then calls onNextPage.
        final ReaderFragment reader = readerFragment;
        initialize(mainActivity, readerFragment, null);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setLayerType(LeafPagingWebView.LAYER_TYPE_HARDWARE, null);

        // doInBackground builds the markup string or returns null, and onResult receives that
        // value and either loads it or skips the page.
        new PriorityAsyncTask() {
            private String html;
            @Override
            protected Object doInBackground(Object... arg0) {
                if (reader == null)
                    return null;
                // A null xml falls back to the book path, and if that is also null no page is
                // rendered.
                String xml2 = xml;
                if (xml2 == null) {
                    xml2 = reader.getBookPath();
                }
                if (xml2 == null)
                    return null;
                ContentValues v = null;

                String xslName;
                // The first matching flag wins. For example, with both is3Part and inPreview true,
                // original-text.xsl is used and the preview stylesheet is never reached.
                if(reader.is3Part || reader.autoAdvance)
                    xslName = "original-text.xsl";
                else if(reader.inPreview)
                    xslName = "dramebex-hebrew.xsl";
                else if(reader.showTranslation || reader.hasTranslationPane)
                    xslName = "tanach-hebrew.xsl";
                else if(reader.footnoteMode)
                    xslName = "chumash-original.xsl";
                else
                    xslName = "hebrew.xsl";

                String layout = "";
                if(reader.forceReload) {
                    // Inside the forceReload branch, commentary replaces the stylesheet chosen
                    // above with the phrase-by-phrase one. The layout preference is mapped to one
                    // of three tokens, and a null or unrecognised value falls back to sidebyside.
                    if(reader.forceReload && reader.hasCommentary2) {
                        Context context2 = getContext();
                        xslName = "dramebex-phrase-by-phrase.xsl";
                        String option = PreferenceUtils.getPrefString(context2, R.string.preference_commentary_layout);
                        if(AppUtils.nullSafeEquals(option, context2.getString(R.string.side_by_side)))
                            option = "sidebyside";
                        else if(AppUtils.nullSafeEquals(option, context2.getString(R.string.layout_alt_side_by_side)))
                            option = "sidebysidealt";
                        else if(AppUtils.nullSafeEquals(option, context2.getString(R.string.layout_top_bottom)))
                            option = "stacked";
                        else
                            option = "sidebyside";
                        // Each attribute starts with a space so the accumulated string can be
                        // spliced straight into the page tag. For example, the top-bottom
                        // preference yields ` layout="stacked"`.
                        layout += String.format(" layout=\"%s\"", option);
                    }
                    if(reader.forceReload && PreferenceUtils.getPrefBoolean(VilnaPagingWebView.this.mainActivity, R.string.preference_show_chazzan)) {
                        // The chazzan colour is only added when forceReload is set and the chazzan
                        // preference is on. The stored int colour is written as hex.
                        layout += String.format(" chazzan-color=\"%s\"", AppUtil.toHexColor(PreferenceUtils.getPrefInt(VilnaPagingWebView.this.mainActivity, R.string.preference_chazzan_color)));
                    }
                    // The interlinear layout attribute needs both autoSelect and a non-null
                    // pageInfo.interlinear.
                    if(reader.autoSelect)
                        if(readerFragment.pageInfo.interlinear != null)
                            layout += String.format(" interlinear-layout=\"%s\"", PreferenceUtils.getPrefString(VilnaPagingWebView.this.mainActivity, R.string.preference_interlinear_layout));
                }
                else {
                    // Without forceReload, only booklet volumes can get the interlinear layout
                    // attribute, under the same two conditions as above.
                    if(reader.isBookletVolume)
                        if(reader.autoSelect)
                            if(readerFragment.pageInfo.interlinear != null)
                                layout += String.format(" interlinear-layout=\"%s\"", PreferenceUtils.getPrefString(VilnaPagingWebView.this.mainActivity, R.string.preference_interlinear_layout));
                }

                // The volume language attribute is added on every path.
                layout += String.format(" volume-language=\"%s\"", AppState.getLanguageCode(mainActivity));
                if (PreferenceUtils.getPrefBoolean(VilnaPagingWebView.this.mainActivity, R.string.preference_show_standard_vilna)) {
                    layout += " show_standard_vilna=\"yes\"";
                }
                // The stylesheet instruction is inserted only after a declaration ending exactly
                // in standalone="yes"?>. If the declaration is written differently, no stylesheet
                // link is added. The href is the sub-directory followed by the chosen XSL file
                // name.
                String xml3 = xml2.replace("standalone=\"yes\"?>", "standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"" + AppDirectory.getSubDir() + xslName + "\"?>");
                if (reader.footnoteMode)
                    xml3 = ContentHelper.buildPageXml(VilnaPagingWebView.this.mainActivity, readerFragment, "vilna", xml3);

                // Preview pages use the preview font size preference, and all other pages use the
                // text font size preference.
                int zoom = readerFragment.inPreview ? PreferenceUtils.getPrefIntFromString(VilnaPagingWebView.this.mainActivity, R.string.preference_preview_font_size)
                        : PreferenceUtils.getPrefIntFromString(VilnaPagingWebView.this.mainActivity, R.string.preference_text_font_size);
                String deviceLabel = AlertHelper.isTablet(VilnaPagingWebView.this.mainActivity) ? " tablet" : " phone";
                // layout 3 forces a fixed zoom outside of preview
                if (AppState.getMainFragmentLayout() == 3) {
                    zoom = readerFragment.inPreview ? zoom : 200;
                }
                // String.replace rewrites every occurrence of "<page". For example, zoom 150 on a
                // tablet gives zoom="150 tablet kitkat column_paging" zoomint="150", empty Hebrew
                // title and number attributes, then the layout attributes.
                xml3 = xml3.replace("<page", "<page zoom=\"" + zoom + deviceLabel + " kitkat column_paging\" zoomint=\"" + zoom + "\" hebrewpagetitle=\"" + "" + "\" hebrewpagenum=\"" + "" + "\"" + layout);

                if (reader.footnoteMode)
                    xml3 = ContentHelper.buildPageXml(VilnaPagingWebView.this.mainActivity, readerFragment, "vilna", xml3);
                // Links are shown when the current volume's show_vilna_links value is "Y".
                // AppConstants.DEFAULT_FLAG_OFF forces them on regardless.
                v = LibraryDataStore.getVolumeById(VilnaPagingWebView.this.mainActivity, AppState.getCurrentSku());
                boolean show_links = false;
                if (v != null && v.getAsString("show_vilna_links") != null && v.getAsString("show_vilna_links").equals("Y"))
                    show_links = true;
                if (AppConstants.DEFAULT_FLAG_OFF) {
                    show_links = true;
                }
                boolean skipLines = PreferenceUtils.getPrefBoolean(VilnaPagingWebView.this.mainActivity, R.string.preference_skip_empty_lines);
                // The final markup returned to onResult is the output of disableLinks, given the
                // link and skip-empty-lines settings.
                xml3 = ContentHelper.disableLinks(VilnaPagingWebView.this.mainActivity, xml3, show_links, skipLines);
                return xml3;
            }

            @Override
            protected void onResult(Object result$) {
                String result = (String) result$;
                html = result;
                if (html != null) {
                    EventTracker.recordProperty("instantiateVilna", "startingRender");
                    // The base URL lets relative references in the markup resolve against the
                    // htdocs asset folder. The data is loaded as text/xml.
                    loadDataWithBaseURL("file:///android_asset/htdocs/", html, "text/xml", null, null);
                } else {
                    // A null result skips this page through the listener rather than leaving the
                    // view empty.
                    listener.onNextPage();
                }
                // The transparent background is set whether or not a page was loaded.
                setBackgroundColor(Color.TRANSPARENT);
                AppUtil.ignore("test_vilnaPagingWebView", html);
            }

        }.execute((Void) null);
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void showPhrases(final ArrayList phrases, final ArrayList phrases2) {
        // The highlighting work is posted so it runs later on the view's thread. The JS interface
        // is checked at run time, not when the call is made.
        post(new Runnable() {
            @Override
            public void run() {
                if (getJSInterface() == null)
                    return;
                // The colour and style preferences are read once and shared by every phrase in
                // this call.
                String color = AppUtil.toHexColor(PreferenceUtils.getPrefInt(mainActivity, R.string.preference_phrase_color_selected));
                String style = PreferenceUtils.getPrefString(mainActivity, R.string.preference_phrase_style_selected);
                for (Phrase phrase : (ArrayList<Phrase>)phrases) {
                    // In footnote mode, a phrase is highlighted only when shouldShowTagWarning
                    // accepts its text. Otherwise, only phrases whose category is talmud or rav
                    // are highlighted.
                    if (readerController != null && readerController.footnoteMode) {
                        if (ContentHelper.shouldShowTagWarning(getContext(), phrase.text, "vilna"))
                            getJSInterface().callHighlightPhraseMultiple(phrase.text, color, style, false);
                    } else {
                        if (AppUtils.nullSafeEquals(phrase.category, "talmud") || AppUtils.nullSafeEquals(phrase.category, "rav"))
                            getJSInterface().callHighlightPhraseMultiple(phrase.text, color, style, false);
                    }
                }

                if (phrases2 != null) {
                    // only the first extra phrase is highlighted
                    for (String otherPhrase : (ArrayList<String>)phrases2) {
                        if (readerController != null && readerController.footnoteMode) {
                            if (ContentHelper.shouldShowTagWarning(getContext(), otherPhrase, "vilna"))
                                getJSInterface().callHighlightPhraseMultiple(otherPhrase, color, style, false);
                        } else
                            getJSInterface().callHighlightPhraseMultiple(otherPhrase, color, style, false);
                        // The loop breaks whether or not the phrase was highlighted. So in
                        // footnote mode, a rejected first phrase means no phrase from phrases2 is
                        // highlighted.
                        break;
                    }
                }

                // The view is redrawn after all highlight calls have been made.
                invalidate();
            }
        });
    }

    @Override
    public boolean isPopUpEnabled() {
        // Pop-ups are reported disabled, which matches the empty show and hide callbacks below.
        return false;
    }

    public void setHandleWords(ArrayList<PopUpStyle> setHandleWords) {
    }

    @Override
    public void showPhrase(BookmarkRecord index, PopUpStyle record) {
    }

    @Override
    public void showFootnote(BookmarkRecord index, PopUpStyle record) {
    }

    @Override
    public void showList(BookmarkRecord out, ArrayList dataList) {
    }

    @Override
    public void hide3() {
    }

    @Override
    public void reset() {
        // As in showPhrases, nothing is cleared without a JS interface.
        if (getJSInterface() == null)
            return;
        // The highlight call receives a null phrase here instead of a phrase text.
        getJSInterface().callHighlightPhrase(null);
    }

    @Override
    public void setColorCodingMode(int colorCodingMode) {
    }

    @Override
    public void setDoubleTapZoomEnabled(boolean enabledFlag) {
    }
}
