/*
 * Renders one reader page as styled XML inside a web view. It adds an xml-stylesheet reference and
 * extra attributes on the page element, then loads the result from the bundled asset folder. open
 * runs buildXml on a background PriorityAsyncTask, which chooses the stylesheet from
 * readerController flags and preferences, and then hands the string to renderXml. showPhrases,
 * posted to the view's queue, highlights text through the JS interface, and reset clears it. open
 * calls initialize before starting the task, and the task reads readerController and mainActivity
 * from the superclass.
 */
package com.dormedex.digitallibrary.leaf;

import hebrew.calendar.DafYomiCalculator;
import hebrew.calendar.HebrewCalendarDate;

import R.AppUtils;
import R.EventTracker;
import R.AlertHelper;

import app.ui.PriorityAsyncTask;

import android.content.ContentValues;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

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

import app.model2.BookmarkRecord;
import app.model2.Phrase;
import app.model2.PopUpStyle;

import java.util.ArrayList;
import java.util.Iterator;

public class VilnaWebView extends LeafVerticalWebViewPopUpHolder implements PopUpView
{
    public VilnaWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VilnaWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void hide3()
    {
    }

    /**
     * Reports that pop-ups are off; the pop-up display methods below have empty bodies.
     */
    @Override
    public boolean isPopUpEnabled()
    {
        return false;
    }

    @Override
    public boolean isVisible()
    {
        return false;
    }

    @Override
    public void reset()
    {
        // Passing null to callHighlightPhrase clears the current highlight; the check skips the
        // call when no JS interface is attached.
        if (getJSInterface() != null)
            getJSInterface().callHighlightPhrase(null);
    }

    @Override
    public void setColorCodingMode(int colorCodingMode)
    {
    }

    @Override
    public void setDoubleTapZoomEnabled(boolean enabled)
    {
    }

    public void setHandleWords(ArrayList<PopUpStyle> handleWords)
    {
    }

    @Override
	public void open(final MainActivity activity, final ReaderFragment readerFragment, int pageIndex, boolean allowPrevious, String headerText, final String xmlData,
			String pageTitle, ContentValues pageInfo, int colors, String[] chapters, DraggableLinearLayout counterTextView, DraggableLinearLayout bookmarksTextView, PageListener listener)
    {
        // Must run before the task starts, since buildXml reads superclass state such as
        // readerController and mainActivity.
        initialize(activity, readerFragment, null);

        setFocusable(false);
        setFocusableInTouchMode(false);
        // Draws the page through a hardware layer; the view also never takes focus, by touch or
        // otherwise.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

		PriorityAsyncTask task = new PriorityAsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
                // A null result, which buildXml gives when readerController is null, makes
                // renderXml skip loading and call listener.onNextPage instead.
                String outputPage = buildXml();
				return outputPage;
			}

			@Override
			protected void onResult(Object outputPage$) {
				String outputPage = (String) outputPage$;
				renderXml(outputPage);
			}

            protected String buildXml(Void... params) {
                boolean readerIsNull = readerController == null;

			    if (readerIsNull) {
                    return null;
                }

			    String xslFile;

                // The first matching flag wins. For example, if is3Part and inPreview are both
                // true, original-text.xsl is used and the preview sheet is ignored.
                if (readerController.is3Part)
                {
                    xslFile = "original-text.xsl";
                } else if (readerController.inPreview)
                {
                    xslFile = "dramebex-hebrew.xsl";
                } else if (readerController.showTranslation || readerController.hasTranslationPane)
                {
                    xslFile = "tanach-hebrew.xsl";
                } else if (readerController.footnoteMode)
                {
                    xslFile = "chumash-original.xsl";
                }
                else
                {

                    if (readerController.autoAdvance)
                    {
                        xslFile = "mishnah.xsl";
                    }
                    else
                    {
                        xslFile = "hebrew.xsl";
                    }


                }

                // Collects extra attributes, each with a leading space, to be spliced into the
                // page tag later. The variable is then reused to hold the whole finished document.
                String xmlPage = "";

                if (readerController.forceReload)
                {
					// Overrides the stylesheet chosen above. The layout preference is matched
					// against three stored values, and a null or unmatched value falls back to
					// sidebyside.
					if (readerController.hasCommentary2) {

						final Context context = getContext();

						String layout = "sidebyside";
						String dramebexLayoutPref = PreferenceUtils.getPrefString(context, R.string.pref_dramebex_layout);

						if (AppUtils.nullSafeEquals(dramebexLayoutPref, context.getString(R.string.pref_dramebex_layout_default))) {
							layout = "sidebyside";
						} else if (AppUtils.nullSafeEquals(dramebexLayoutPref, context.getString(R.string.pref_dramebex_layout_alt))) {
							layout = "sidebysidealt";
						} else if (AppUtils.nullSafeEquals(dramebexLayoutPref, context.getString(R.string.pref_dramebex_layout_stacked))) {
							layout = "stacked";
						} else {
							layout = "sidebyside";
						}

						xmlPage += (String.format(" layout=\"%s\"", layout));

						xslFile = "dramebex-phrase-by-phrase.xsl";
					}

                    boolean showChazonColor = PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_show_chazon_color);

                    if (showChazonColor && readerController.forceReload)
                    {
                        xmlPage += (String.format(" chazzan-color=\"%s\"", AppUtil.toHexColor(PreferenceUtils.getPrefInt(mainActivity, R.string.pref_chazon_color))));
                    }

                    // Needs pageInfo.interlinear to be non-null; otherwise no interlinear-layout
                    // attribute is written.
                    if (readerController.autoSelect && readerFragment.pageInfo.interlinear != null)
                    {
                        String scholiaLayout = PreferenceUtils.getPrefString(mainActivity, R.string.pref_scholia_layout);

                        xmlPage += (String.format(" interlinear-layout=\"%s\"", scholiaLayout));
                    }
                }
                else if (readerController.isBookletVolume && readerController.autoSelect && readerFragment.pageInfo.interlinear != null)
                {
                    String scholiaLayout = PreferenceUtils.getPrefString(mainActivity, R.string.pref_scholia_layout);

                    xmlPage += (String.format(" interlinear-layout=\"%s\"", scholiaLayout));
                }

                xmlPage += (String.format(" volume-language=\"%s\"", AppState.getLanguageCode(activity)));

                boolean showStandardVilna = PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_show_standard_vilna);

                if (showStandardVilna)
                {
                    xmlPage += " show_standard_vilna=\"yes\"";
                }

                // The attribute is always written, with an empty value when back is not enabled.
                String isVertical = readerFragment.isBackEnabled ? "vertical" : "";

                xmlPage += String.format(" vertical=\"%s\"", isVertical);

                final String dir = AppDirectory.getSubDir();

                // The stylesheet line is inserted only after text ending in standalone="yes"?>. A
                // declaration written any other way gets no stylesheet reference, so the raw XML
                // is shown.
                String pageXml = AppUtil.replaceAllOccurrences(xmlData, "standalone=\"yes\"?>", "standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"" + dir + xslFile + "\"?>");

                if (readerController.footnoteMode)
                {
                    // In footnote mode the page is rebuilt by ContentHelper after the stylesheet
                    // has been inserted, so the "vilna" build sees the reference.
                    pageXml = ContentHelper.buildPageXml(mainActivity, readerFragment, "vilna", pageXml);
                }

                // Zoom is a percentage. It stays 100 outside preview; in preview the dramebex zoom
                // preference is used.
                int zoomMainText = 100;

                if (readerFragment.inPreview)
                {
                    if (readerFragment.inPreview)
                    {
                        zoomMainText = PreferenceUtils.getPrefIntFromString(mainActivity, R.string.pref_main_text_dramebex);
                    }
                    else
                    {
                        zoomMainText = PreferenceUtils.getPrefIntFromString(mainActivity, R.string.pref_main_text_zoom);
                    }
                }

                String hebrewPageNumber = "";
                String hebrewPageTitle = "";
                String cssExtra = " phone";

                // Title, number and tablet class stay at their defaults when the page data can't be read
                if (!readerController.is3Part && !readerController.autoAdvance && !readerController.inPreview) {
                    try {
                        DafYomiCalculator dafYomiCalculator = new DafYomiCalculator();
                        boolean isYerushalmi = LibraryDataStore.isYerushalmiVolume(mainActivity, AppState.getCurrentSku());
                        dafYomiCalculator.setVolumeSkus(isYerushalmi);

                        ContentValues pageData = mainActivity.getCurrentPage();
                        String pageNumStr = pageData.getAsString("toc_name2");

                        // toc_name2 gives the level number from everything after its first two
                        // characters. Its last character picks the separator: "a" gives ".", and
                        // anything else gives ":".
                        int mainLevel = ContentHelper.parseVersionInt(pageNumStr.substring(2));
                        String subLevel = pageNumStr.substring(pageNumStr.length() - 1);

                        String dafTitle = dafYomiCalculator.formatDaf(ContentHelper.getVolumeCode(pageData.getAsString("filename")));

                        new HebrewCalendarDate();
                        hebrewPageTitle = ContentHelper.toPlainText(dafTitle);

                        // A failure in this inner block keeps the title already computed but
                        // leaves the number and the tablet class at their defaults.
                        try {
                            hebrewPageNumber = HebrewCalendarDate.formatHebrewYearPlain(mainLevel) + (subLevel.equals("a") ? "." : ":");

                            AlertHelper.isTablet(getContext());
                            // The tablet check uses mainActivity; its result replaces the " phone"
                            // class.
                            if (AlertHelper.isTablet(mainActivity)) {
                                cssExtra = " tablet";
                            }
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                }

                // Every "<page" text gets the attributes. With defaults the tag starts as <page
                // zoom="100 phone kitkat" zoomint="100" hebrewpagetitle="" hebrewpagenum="",
                // followed by the collected attributes. The zoom attribute therefore carries CSS
                // class words as well as the number.
                xmlPage = AppUtil.replaceAllOccurrences(pageXml, "<page", "<page zoom=\"" + zoomMainText + cssExtra + " kitkat\"" + " zoomint=\"" + zoomMainText + "\"" + " hebrewpagetitle=\"" + hebrewPageTitle + "\"" + " hebrewpagenum=\"" + hebrewPageNumber + "\"" + xmlPage);

                ContentValues volume = LibraryDataStore.getVolumeById(mainActivity, AppState.getCurrentSku());

                // Links stay on only when the current volume exists and its show_vilna_links value
                // is exactly "Y"; a missing volume or column turns them off.
                boolean allowLinks = volume != null && volume.getAsString("show_vilna_links") != null && volume.getAsString("show_vilna_links").equals("Y");
                boolean showTranslationLinks = PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_show_translation_links);

                xmlPage = ContentHelper.disableLinks(mainActivity, xmlPage, allowLinks, showTranslationLinks);

                return xmlPage;
            }

            protected void renderXml(String xmlPage) {
                AppUtil.ignore("test_vilnaWebView", xmlPage);

                if (xmlPage != null)
                {
                    EventTracker.recordProperty("instantiateVilna", "startingRender");
                    // Loaded as text/xml so the web view applies the stylesheet. Relative
                    // references resolve against the bundled htdocs asset folder.
                    VilnaWebView.this.loadDataWithBaseURL("file:///android_asset/htdocs/", xmlPage, "text/xml", null, null);
                } else {
                    listener.onNextPage();
                }

                try
                {
                    // Transparent background; any exception from this call is swallowed so
                    // rendering carries on.
                    VilnaWebView.this.setBackgroundColor(0);
                }
                catch (Exception ex)
                {
                    ;
                }
            }

        };

		// doInBackground ignores its argument, so the single null Void only starts the task.
		task.execute((Void)null);
    }

    @Override
    public void showFootnote(BookmarkRecord bookmark, PopUpStyle style)
    {
    }

    @Override
    public void showList(BookmarkRecord bookmark, ArrayList list)
    {
    }

    @Override
    public void showPhrase(BookmarkRecord bookmark, PopUpStyle style)
    {
    }

    @Override
    public void showPhrases(final ArrayList phrases, final ArrayList extraPhrases)
    {
        // Runs later on the view's message queue, so the JS calls are made on the UI thread after
        // pending layout work.
        post(new Runnable()
        {
            @Override
            public void run()
            {

                // With no JS interface, nothing is highlighted and no redraw happens.
                if (getJSInterface() == null)
                    return;

                // Color and style are read once per call and shared by every phrase in both lists.
                int highlightColor = PreferenceUtils.getPrefInt(mainActivity, R.string.pref_highlight_color);
                String highlightStyle = PreferenceUtils.getPrefString(mainActivity, R.string.pref_highlight_style);
                String hexColor = AppUtil.toHexColor(highlightColor);

                for (Iterator iterator = phrases.iterator(); iterator.hasNext();) {
                    Phrase phrase = (Phrase)iterator.next();

                    // In footnote mode a phrase is highlighted only if shouldShowTagWarning
                    // accepts its text for "vilna", whatever its category. Outside it, only the
                    // talmud and rav categories are highlighted.
                    if ((readerController != null) && (readerController.footnoteMode)) {
                        if (ContentHelper.shouldShowTagWarning(getContext(), phrase.text, "vilna"))
                        {
                            getJSInterface().callHighlightPhraseMultiple(phrase.text, hexColor, highlightStyle, false);
                        }

                    }
                    else if ((AppUtils.nullSafeEquals(phrase.category, "talmud")) || (AppUtils.nullSafeEquals(phrase.category, "rav")))
                    {
                        getJSInterface().callHighlightPhraseMultiple(phrase.text, hexColor, highlightStyle, false);
                    }

                }

                // Extra phrases are plain strings with no category. Outside footnote mode each one
                // is highlighted, and a null list is skipped.
                if (extraPhrases != null)
                {
                    for (Iterator iterator = extraPhrases.iterator(); iterator.hasNext();) {
                        String ss = (String)iterator.next();

                        if ((readerController != null) && (readerController.footnoteMode))
                        {
                            if (ContentHelper.shouldShowTagWarning(getContext(), ss, "vilna"))
                            {
                                getJSInterface().callHighlightPhraseMultiple(ss, hexColor, highlightStyle, false);
                            }

                        }
                        else {
                            getJSInterface().callHighlightPhraseMultiple(ss, hexColor, highlightStyle, false);

                        }
                    }

                }

                // Asks the view to redraw once after all highlight calls have been queued.
                invalidate();
            }
        });
    }
}
