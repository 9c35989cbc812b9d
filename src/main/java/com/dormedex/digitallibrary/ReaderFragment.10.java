package com.dormedex.digitallibrary;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import app.data.AppState;
import app.data.ContentHelper;
import app.data.LibraryDataStore;
import app.data.TalmudParser;
import app.data.XPathQuery;
import app.highlight.JsHighlightView;
import app.highlight.PhraseHighlighter;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import app.model2.FootnoteRef;
import app.model2.Phrase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import R.AppLog;
import R.AppUtils;
import R.CollectionUtils;
import R.ObjectPredicate;
import R.AlertHelper;
import xml.DocumentException;

public class ReaderFragment extends AppFragment2 {
    public boolean autoOpen;
    String currentTitle;
    boolean destroyed;
    private boolean hasAuxPanel;
    private boolean isRightToLeft;
    private String activeSection;
    ViewGroup contentContainer;
    private PhraseHighlighter highlightManager;
    String lastRef;
    public ContentValues currentValues;
    private String bookId;
    private ArrayList leftItems;
    private ArrayList highlightList;
    public TalmudParser.PageMeta pageInfo;
    public ArrayList footnotesList;
    public ArrayList allPhrases;
    private ArrayList englishWords;
    private String currentPageId;
    public boolean is3Part;
    public boolean inPreview;
    private String highlightNavKey;
    private ViewGroup contentContainer2;
    public boolean forceReload;
    private JSONArray jsonItems;
    PopUpHTMLView htmlPopUp;
    public boolean autoSelect;
    private boolean awaitingLoad;
    PopUpBNHView bnhPopUp;
    public boolean vilnaMode;
    private boolean exited;
    public boolean showTranslation;
    private BroadcastReceiver localReceiver;
    public boolean hasTranslationPane;
    private boolean highlightNavOnly;
    public boolean hasMultiplePhrases;
    private ArrayList highlightItems;
    public boolean boldTitle;
    public boolean footnoteMode;
    private ViewPager pager;
    public String language2;
    public PopUpView contentView2;
    private ImageView iconView;
    public boolean compactTitle;
    public PopUpHtmlView translationWebView;
    public boolean isCollapsed;
    public PopUpHtmlView footnoteWebView;
    public boolean autoAdvance;
    public boolean hideTitle;
    private String bookPrefix;
    public Phrase currentPhrase;
    public boolean isLoading2;
    private Button actionButton;
    String appXml;
    public boolean isNightMode;

    public void highlightPhrase(String phraseId, boolean scrollContent, boolean scrollPanel, boolean reverse) {
        // Reverse is treated as a separate selection only when footnoteMode or autoSelect is on.
        // When isDifferent is true, the highlight calls to the web views are skipped, but
        // scrolling still happens.
        boolean isDifferent = reverse && (footnoteMode || autoSelect);
        //toggle the selection of the phrase
        if((footnoteMode || autoSelect) && !isDifferent) {
            if(highlightManager == null) {
                highlightManager = new PhraseHighlighter(this);
            }
            Phrase selPhrase = highlightManager.findPhrase(phraseId);
            if(selPhrase != null)
                selPhrase.selected = !selPhrase.selected;
            if(selPhrase != null && selPhrase.selected)
                highlightManager.highlightPhraseDefault(selPhrase);
            else
                highlightManager.clearHighlights();
            isDifferent = true;
        }
        ArrayList<JsHighlightView> contentViews = new ArrayList<>();
        String viewSection;
        // The vilna view is targeted only when forceReload and vilnaMode are both set and
        // contentView2 supports JS highlighting. Otherwise only the translation view, if present,
        // is used. viewSection records which one was chosen so the scroll check can compare it
        // with activeSection.
        if (forceReload && vilnaMode && contentView2 instanceof JsHighlightView) {
            viewSection = "vilna";
            contentViews.add((JsHighlightView)contentView2);
        } else {
            viewSection = "translation";
            if (translationWebView != null) contentViews.add(translationWebView);
        }

        String adjPhraseId = phraseId;
        // Ids that come from the vilna pane carry "-vil-". That segment is swapped for the current
        // language2 so the same phrase id matches in the translation pane, e.g. "x-vil-5-2" with
        // language2 "en" becomes "x-en-5-2".
        if(adjPhraseId != null && adjPhraseId.contains("-vil-")) {
            adjPhraseId = adjPhraseId.replace("-vil-", "-" + language2 + "-");
        }

        // The prefix comes from the first footnote phrase and is worked out only once; later calls
        // reuse it as long as it is non-null.
        if(bookPrefix == null && footnotesList != null && footnotesList.size() > 0) {
            Phrase first = (Phrase) footnotesList.get(0);
            if(first != null && first.id != null) {
                List<String> parts = new ArrayList<>(Arrays.asList(first.id.split("-")));
                try {
                    //drop the last two id segments
                    parts.remove(parts.size() - 1);
                    parts.remove(parts.size() - 1);
                    bookPrefix = AppUtils.joinIterable(parts, "-");
                } catch (Exception e) {
                    bookPrefix = null;
                }
            }
        }

        //no phrase: remove highlights from all web views
        if(adjPhraseId == null) {
            if(!isDifferent)
                for(JsHighlightView view : contentViews) {
                    view.getJSInterface().callHighlightPhrase(null);
                }
        } else {
            // The phrase's own document prefix is derived with the same drop-two-segments rule. If
            // the id is too short, bookPrefix2 stays null, which counts as belonging to the
            // current document.
            List<String> parts = new ArrayList<>(Arrays.asList(adjPhraseId.split("-")));
            String bookPrefix2 = null;
            try {
                parts.remove(parts.size() - 1);
                parts.remove(parts.size() - 1);
                bookPrefix2 = AppUtils.joinIterable(parts, "-");
            } catch (Exception e) {
                //ignore
            }
            // Any of these mode flags, or a matching prefix, keeps the work inside the loaded
            // document. Only a phrase whose prefix differs, with every flag off, falls through to
            // opening another document.
            if(inPreview || is3Part || autoAdvance || showTranslation || footnoteMode || hasTranslationPane || isLoading2 || isNightMode || bookPrefix2 == null || AppUtils.nullSafeEquals(bookPrefix2, bookPrefix)) {
                String colorCode = AppUtil.toHexColor(PreferenceUtils.getPrefInt(mainActivity, R.string.key_preference_highlight_color));
                String highlightStyle = PreferenceUtils.getPrefString(mainActivity, R.string.key_preference_highlight_style);

                //foreach webview highlight respective phrase ids
                if (contentViews.size() > 0) {
                    for (JsHighlightView view : contentViews) {
                        if(!isDifferent)
                            if (!footnoteMode || ContentHelper.shouldShowTagWarning(mainActivity, adjPhraseId, "translation")) {
                                view.getJSInterface().callHighlightPhrase(adjPhraseId, colorCode, highlightStyle);
                            }
                        //scroll to phrase in webview
                        if ((scrollContent || scrollPanel) && !viewSection.equals(activeSection)) {
                            // In auto-select after a toggle, the scroll target is the first phrase
                            // marked selected, not the id that was passed in. The translation view
                            // searches footnotesList and the other view searches allPhrases; if
                            // nothing is selected, no scroll happens.
                            if (autoSelect && isDifferent){
                                if(view == translationWebView){
                                    Phrase selPhrase = null;
                                    for(Phrase phrase : (ArrayList<Phrase>) footnotesList) {
                                        if(phrase.selected) {
                                            selPhrase = phrase;
                                            break;
                                        }
                                    }
                                    if(selPhrase != null)
                                        view.getJSInterface().callScrollToPhrase(selPhrase.id, scrollContent);
                                } else {
                                    Phrase selPhrase = null;
                                    for(Phrase phrase : (ArrayList<Phrase>) allPhrases) {
                                        if(phrase.selected) {
                                            selPhrase = phrase;
                                            break;
                                        }
                                    }
                                    if(selPhrase != null)
                                        view.getJSInterface().callScrollToPhrase(selPhrase.id, scrollContent);
                                }
                            } else {
                                view.getJSInterface().callScrollToPhrase(adjPhraseId, scrollContent);
                            }
                        }
                    }
                }
                //get phrase and associated footnotes
                Phrase selPhrase = findPhrase(adjPhraseId);
                // In auto-select mode, the "regular" lastRef forces the current phrase. Otherwise
                // a miss in findPhrase falls back to a section lookup by the same id.
                if(autoSelect) {
                    if(lastRef != null && lastRef.equals("regular"))
                        selPhrase = currentPhrase;
                    else if (selPhrase == null) {
                        selPhrase = findSectionById(adjPhraseId);
                    }
                }
                // Footnote highlighting runs only for a selected phrase. An unselected or missing
                // phrase clears footnote highlights instead, unless this call was a toggle.
                if (selPhrase != null && selPhrase.selected) {
                    ArrayList<String> refs = new ArrayList<>();
                    ArrayList<FootnoteRef> footnoteRefs = selPhrase.footnotes;
                    if (footnoteRefs != null) {
                        for (FootnoteRef footnote : footnoteRefs) {
                            //keep only footnote references
                            if (
                                    AppUtils.nullSafeEqualsOrDefault(footnote.type, "footnote", false) ||
                                            AppUtils.nullSafeEqualsOrDefault(footnote.type, "footnotes", false)
                            )
                                refs.add(footnote.id);
                        }
                    }
                    //add the subnotes referenced from these footnotes
                    if(autoOpen) {
                        final String appXml = this.appXml;
                        // Iterates over a copy because the loop appends subnote rids to refs, so a
                        // note can add its subnotes without changing the list being looped over.
                        // If the XML fails to parse, the error is logged and only the direct
                        // footnotes are used.
                        final ArrayList<String> noteRefs = new ArrayList<>(refs);
                        XPathQuery.XmlDocument doc = null;
                        try {
                            doc = XPathQuery.parseXml(appXml);
                        } catch (DocumentException e) {
                            AppLog.error("MainFragment", e);
                        }
                        if(doc != null) {
                            for(String footNoteRef : noteRefs) {
                                String xpath = String.format("//footnote[@id='%s']//xref[@content-type='subnotes']", footNoteRef);
                                ArrayList<XPathQuery.XmlNode> notes = null;
                                try {
                                    notes = XPathQuery.selectNodes(doc, xpath, null);
                                } catch (Exception e) {
                                    AppLog.error("MainFragment", e);
                                }
                                if (notes != null && notes.size() > 0) {
                                    for (int i = 0; i < notes.size(); i++) {
                                        String rid = notes.get(i).getAttribute("rid");
                                        refs.add(rid);
                                    }
                                }
                            }
                        }
                    }
                    //highlight appropriate footnotes per webview
                    if (refs.size() > 0 && PreferenceUtils.getPrefBoolean(mainActivity, R.string.key_preference_view_notes)) {
                        colorCode = AppUtil.toHexColor(PreferenceUtils.getPrefInt(mainActivity, R.string.key_preference_notes_color));
                        String highlightStyle2 = PreferenceUtils.getPrefString(mainActivity, R.string.key_preference_highlight_footnote_style);
                        // Outside footnote mode every ref is shown. In footnote mode each ref must
                        // pass the tag-warning check for the "notes" section.
                        ArrayList<String> showable = CollectionUtils.filter(refs, new ObjectPredicate<String>() {
                            @Override
                            public boolean test(String item) {
                                return !footnoteMode || ContentHelper.shouldShowTagWarning(ReaderFragment.this.mainActivity, item, "notes");
                            }
                        });
                        if (showable.size() > 0 && this.footnoteWebView != null) {
                            if(!isDifferent)
                                this.footnoteWebView.getJSInterface().callHighlightFootnoteMultiple(AppUtils.joinIterable(showable, ";"), colorCode, highlightStyle2, true);
                            // Scrolls to the first showable footnote, but only when the notes pane
                            // is not the active one.
                            if(!"notes".equals(activeSection))
                                this.footnoteWebView.getJSInterface().callScrollToFootnote(showable.get(0), true);
                        }
                        if (footnoteMode && contentView2 != null) {
                            if (contentView2.getJSInterface() != null && !isDifferent) {
                                ArrayList<String> showable2 = CollectionUtils.filter(refs, new ObjectPredicate<String>() {
                                    @Override
                                    public boolean test(String item) {
                                        return ContentHelper.shouldShowTagWarning(ReaderFragment.this.mainActivity, item, "vilna");
                                    }
                                });
                                if (showable2.size() > 0) {
                                    contentView2.getJSInterface().callHighlightFootnoteMultiple(AppUtils.joinIterable(showable2, ";"), colorCode, highlightStyle2, true);
                                }
                            }
                        }

                        if (footnoteMode && translationWebView != null) {
                            if (translationWebView.getJSInterface() != null && !isDifferent) {
                                ArrayList<String> showable2 = CollectionUtils.filter(refs, new ObjectPredicate<String>() {
                                    @Override
                                    public boolean test(String item) {
                                        return ContentHelper.shouldShowTagWarning(ReaderFragment.this.mainActivity, item, "translation");
                                    }
                                });
                                if (showable2.size() > 0) {
                                    translationWebView.getJSInterface().callHighlightFootnoteMultiple(AppUtils.joinIterable(showable2, ";"), colorCode, highlightStyle2, true);
                                }
                            }
                        }

                    } else {
                        if (this.footnoteWebView != null)
                            //clear existing highlights on footnote web view
                            this.footnoteWebView.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        if (footnoteMode && contentView2 != null) {
                            if (contentView2.getJSInterface() != null)
                                contentView2.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        }
                        if (footnoteMode && translationWebView != null) {
                            if (translationWebView.getJSInterface() != null)
                                translationWebView.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        }
                    }
                } else {
                    if (!isDifferent) {
                        if (this.footnoteWebView != null)
                            //clear existing highlights on footnote web view
                            this.footnoteWebView.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        if (footnoteMode && contentView2 != null) {
                            if (contentView2.getJSInterface() != null)
                                contentView2.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        }
                        if (footnoteMode && translationWebView != null) {
                            if (translationWebView.getJSInterface() != null)
                                translationWebView.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        }
                    }
                }
            } else {
                //load the document the phrase belongs to
                String newId = LibraryDataStore.getPageIdByFilename(mainActivity, bookPrefix2+ ".xml");
                Phrase nestedPhrase = currentPhrase;
                String initialSectionId = nestedPhrase != null ? nestedPhrase.id : null;
                String search = getArguments().getString("wordsToHighlight");
                mainActivity.openDocument(newId, adjPhraseId, adjPhraseId, initialSectionId, search, false);
            }
        }
    }

    /**
     * Rebuilds the three title lines from pageInfo. It returns early without a container or page
     * info; in that case updateTitleViews is not called either.
     */
    public void updateHeader()  {

        if(contentContainer == null)
            return;

        if(pageInfo == null)
            return;

        // The title bar is hidden for 3-part or aux-panel layouts, for a single-phrase view with
        // hideTitle when autoOpen is off, and for a collapsed auto-advance view.
        if (is3Part || hasAuxPanel || (!autoOpen && !hasMultiplePhrases && hideTitle) || (autoAdvance && isCollapsed)) {
            contentContainer.findViewById(R.id.title_layout).setVisibility(View.GONE);
            if(contentContainer2 != null)
                contentContainer2.findViewById(R.id.title_layout).setVisibility(View.GONE);
        } else {

            final boolean boldTitle = this.boldTitle;
            // boldTitle chooses the Hebrew fields of pageInfo; otherwise the English fields are
            // used.
            String pageNumber = boldTitle ? pageInfo.hebrewPage : pageInfo.englishPage;
            String tractate = boldTitle ? pageInfo.hebrewTractate : pageInfo.englishTractate;
            String leftTitle = boldTitle ? pageInfo.hebrewHalacha : pageInfo.englishHalacha;
            String rightTitle = boldTitle ? pageInfo.hebrewVilnaPage : pageInfo.englishVilnaPage;
            String line1 = "";

            if(pageNumber != null) {
                pageNumber = pageNumber.replace("pg", "");
            }

            String tocName1 = currentValues.getAsString("toc_name1");
            String title1 = pageInfo.subtitle;
            // The long header format is used on tablets or in landscape, unless compactTitle
            // forces the short one.
            boolean isLong = AlertHelper.isTablet(mainActivity) || mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if(compactTitle)
                isLong = false;
            if(title1 == null)
                title1 = "";
            if(tocName1 == null)
                tocName1 = "";
            if(tractate == null)
                tractate = "";
            if(pageNumber == null)
                pageNumber = "";

            // The vilna page is added in brackets only for Yerushalmi volumes with the moznaim
            // preference on. It goes before the page number for English LTR or Hebrew RTL, and
            // after it otherwise.
            if (!TextUtils.isEmpty(rightTitle) && LibraryDataStore.isYerushalmiVolume(mainActivity, AppState.getCurrentSku()) && PreferenceUtils.getPrefBoolean(mainActivity, R.string.key_preference_book_moznaim)) {
                //add vilna page number to yerushalmi
                if((!boldTitle && !isRightToLeft) || (boldTitle && isRightToLeft))
                    pageNumber = String.format("<font color=\"#666666\"><small>[%s]</small></font>&nbsp;&nbsp;%s", rightTitle, pageNumber);
                else
                    pageNumber = String.format("%s&nbsp;&nbsp;<font color=\"#666666\"><small>[%s]</small></font>", pageNumber, rightTitle);
            }

            String line2;
            if (!TextUtils.isEmpty(leftTitle)) {
                line2 = String.format("%s%s",
                        boldTitle ? (isLong ? ContentHelper.replaceContentTypesWithHebrew("halachaLong") :
                                ContentHelper.replaceContentTypesWithHebrew("halachaShort")) :
                                (isLong ? ContentHelper.replaceContentTypesWithEnglish("halachaLong") :
                                        ContentHelper.replaceContentTypesWithEnglish("halachaShort")),
                        leftTitle);
            } else {
                line2 = "";
            }

            if(hideTitle)
                pageNumber = "";

            //order page number and halacha by reading direction
            String secondText;
            String firstText;
            if (isRightToLeft) {
                secondText = !TextUtils.isEmpty(line2) ? line2 : "";
                firstText = pageNumber;
            } else {
                firstText = !TextUtils.isEmpty(line2) ? line2 : "";
                secondText = pageNumber;
            }
            // For an English title in day mode when not loading, the reading-order pair is used as
            // it is. The other branches swap or collapse line2 and pageNumber so that in RTL the
            // halacha ends up on the page-number side.
            if (!this.boldTitle && !isNightMode && !isLoading2) {
                line2 = firstText;
                pageNumber = secondText;
            } else if (!isRightToLeft) {
                if (TextUtils.isEmpty(line2))
                    line2 = "";
            } else if (!TextUtils.isEmpty(line2)) {
                String swap = pageNumber;
                pageNumber = line2;
                line2 = swap;
            } else {
                line2 = pageNumber;
                pageNumber = "";
            }

            //header line
            if(isLong) {
                if(this.boldTitle)
                    tractate = AppUtil.toUpperOrEmpty(String.format("%s    %s    %s", tocName1, title1, tractate));
                else
                    tractate = AppUtil.toUpperOrEmpty(String.format("%s    %s    %s", title1, tocName1, tractate));
            } else {
                if(!this.boldTitle && !AlertHelper.isTablet(mainActivity)) {
                    // On phones, an English title looks up a shortened form under "shorten" plus
                    // the TOC name. If the lookup comes back empty, the full name is kept.
                    String toc = ContentHelper.replaceContentTypesWithEnglish(String.format("shorten%s", tocName1));
                    if (!TextUtils.isEmpty(toc))
                        tocName1 = toc;
                }
                tractate = AppUtil.toUpperOrEmpty(String.format("%s    %s", tocName1, tractate));
            }

            // In auto-advance mode, the tractate line is replaced by a chapter or mishnah label
            // and the page number is cleared. Outside this mode, line1 simply takes line2.
            if(autoAdvance) {
                final String p = pageInfo.englishPage;
                final String pp = AppUtils.nullSafeEquals(pageInfo.type, "introduction") ? String.format("%s ", pageInfo.introLabel) : "";
                if(!isNightMode && !this.boldTitle) {
                    String ptractate = pageInfo.englishTractate;
                    final String intro = AppUtils.nullSafeEquals(pageInfo.type, "introduction") ? String.format("%s ", pageInfo.introLabel) : "";
                    if(ptractate == null)
                        ptractate = "";
                    // A non-empty intro label produces a CHAPTER label. In landscape or on a
                    // tablet this is overwritten by the MISHNAH form, which uses the last ":" part
                    // of the English page, e.g. "3:4" gives "4".
                    tractate = !TextUtils.isEmpty(intro) && !intro.equals("0") ? String.format("%s CHAPTER %s%s", ptractate, pp, p) : AppUtil.toUpperOrEmpty(p);
                    if(AlertHelper.isTablet(mainActivity) || mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        final String[] split = AppUtils.splitStringOrEmpty(p, ":");
                        final String statement = split.length > 0 ? split[(split.length-1)] : "";
                        tractate = AppUtil.toUpperOrEmpty(String.format("%s %s / MISHNAH %s", ptractate, tocName1, statement));
                    }
                }
                else {
                    final String ptractate = pageInfo.hebrewTractate;
                    final String ppage = pageInfo.hebrewChapter;
                    final String ppagetitle = pageInfo.hebrewChapterTitle;
                    final String pline = pageInfo.hebrewMishnah;

                    final String ptractateL = ptractate != null ? ptractate : "";
                    final String ppageL = ppage != null ? ppage : "";
                    final String ppagetitleL = ppagetitle != null ? ppagetitle : "";
                    final String plineL = pline != null ? pline : "";
                    // A Hebrew chapter of "0" falls back to the English page, and a mishnah of "0"
                    // shows only the chapter. Introduction pages leave out the mishnah word.
                    if(ppageL.equals("0")) {
                        tractate = AppUtil.toUpperOrEmpty(String.format("%s %s", ptractateL, pageInfo.englishPage));
                    } else if(plineL.equals("0")) {
                        tractate = AppUtil.toUpperOrEmpty(String.format("%s פרק %s", ptractateL, ppageL));
                    } else {
                        String shortTitle = AppUtil.toUpperOrEmpty(String.format("%s פרק %s / %s", ptractateL, ppageL, plineL));
                        tractate = !AlertHelper.isTablet(mainActivity) && mainActivity.orientation != Configuration.ORIENTATION_LANDSCAPE ? shortTitle
                                : AppUtil.toUpperOrEmpty(String.format("%s פרק %s: %s / %s %s", ptractateL, ppageL, ppagetitleL, (AppUtils.nullSafeEquals(pageInfo.type, "introduction") ? "" : "משנה"), plineL));
                    }
                }
                pageNumber = "";
            } else {
                line1 = line2;
            }

            Typeface typeface;
            if(this.boldTitle)
                typeface = mainActivity.loadTypeface("SHEAHB__.ttf");
            else
                typeface = mainActivity.loadTypeface("FrizQuadrataStd-Bold.otf");

            TextView titleView1 = this.contentContainer.findViewById(R.id.title_txt1);
            TextView titleView2 = this.contentContainer.findViewById(R.id.title_txt2);
            TextView titleView3 = this.contentContainer.findViewById(R.id.title_txt3);

            // The text is parsed as HTML only when it contains a font tag, which in this method
            // comes from the vilna bracket markup.
            if (titleView1 != null) {
                if (line1.contains("<font"))
                    titleView1.setText((AppUtil.fromHtmlText(line1, true)));
                else
                    titleView1.setText(line1);
                titleView1.setTypeface(typeface);
            }

            if (titleView2 != null) {
                if (pageNumber.contains("<font"))
                    titleView2.setText((AppUtil.fromHtmlText(pageNumber, true)));
                else
                    titleView2.setText(pageNumber);
                titleView2.setTypeface(typeface);
            }

            if (titleView3 != null) {
                titleView3.setText(tractate);
                titleView3.setTypeface(typeface);
            }
        }

        updateTitleViews();

    }

    public void showPhrase(Phrase phrase, boolean jumpTo, String section) {
        updateHighlights(phrase, jumpTo, false, section);
    }

}
