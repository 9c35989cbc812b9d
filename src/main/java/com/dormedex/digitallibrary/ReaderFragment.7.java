package com.dormedex.digitallibrary;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import androidx.viewpager.widget.ViewPager;
import com.zenrirex.siddurlib.DramebexSettings;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.ProgramaticLearningPlanCheckbox;
import com.zenrirex.widget.PullPdfView;
import com.zenrirex.widget.RBSplitView;
import app.data.AppState;
import app.data.ContentHelper;
import app.data.LearningPlanHelper;
import app.data.LibraryDataStore;
import app.data.TalmudParser;
import app.data.XPathQuery;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import java.util.ArrayList;
import app.model2.LearningPlanItem;
import app.model2.Phrase;
import app.ui.PriorityAsyncTask;
import R.AppLog;
import R.AppUtils;
import R.EventTracker;

public class ReaderFragment extends AppFragment2 {
    public boolean autoOpen;
    private String appFilePath;
    public boolean hasNotes;
    String currentTitle;
    public boolean footnotesShown;
    private Button bookmarkButton;
    boolean destroyed;
    public boolean isCompact;
    private boolean bookmarked;
    private boolean finishedLoading;
    private String[] dedicationLines;
    private boolean isRightToLeft;
    private String activeSection;
    private DraggableLinearLayout draggablePanel;
    public boolean isBackEnabled;
    public boolean isMenuOpen;
    public ContentValues currentValues;
    private boolean colorCodingEnabled;
    private float dragStartX;
    private boolean hasNotesOpened;
    private boolean hasSecondary;
    private float dragStartY;
    private String currentPageId;
    RBSplitView splitView;
    private String language;
    boolean hasNextPage;
    public TalmudParser.PageMeta pageInfo;
    private ArrayList searchResults;
    public ArrayList footnotesList;
    private ArrayList commentsList;
    private ArrayList filteredPhrases;
    private ArrayList bookmarks2;
    private ArrayList annotations;
    public ArrayList allPhrases;
    private ArrayList englishWords;
    private Button shareButton;
    private ArrayList bookmarks3;
    public String currentCommentId;
    private ArrayList bookmarkItems;
    private String contentId;
    public boolean is3Part;
    private String commentaryId;
    public boolean inPreview;
    private String bookId;
    private ViewGroup contentContainer2;
    public boolean forceReload;
    public boolean autoSelect;
    private boolean isLoading;
    PopUpBNHView bnhPopUp3;
    private boolean isNavigating;
    public boolean isBookletVolume;
    private boolean isAutoScroll;
    public boolean showTranslation;
    public boolean hasTranslationPane;
    private boolean hasNotesOrLaw;
    private ArrayList highlightList2;
    public boolean boldTitle;
    private ViewGroup carouselContainer;
    public boolean footnoteMode;
    private ViewPager pager;
    public String language2;
    public PopUpView contentView2;
    private ImageView coverImage;
    public boolean compactZoom;
    public PopUpHtmlView footnoteWebView;
    public boolean autoAdvance;
    private ProgramaticLearningPlanCheckbox learningPlanCheckbox;
    public boolean hideTitle;
    private ProgramaticLearningPlanCheckbox learningPlanCheckbox2;
    public Phrase currentPhrase;
    public boolean isLoading2;
    String appXml;
    public boolean isNightMode;
    private Button closeButton;
    private int defaultBackgroundRes2;

    private void loadContent() {
        this.shareButton.setVisibility(View.GONE);
        new PriorityAsyncTask() {
            String errorMessage = null;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }

            protected Boolean loadInBackground(Void... params) {
                try {
                    ContentValues volume;
                    String sku = AppState.getCurrentSku();
                    if (sku != null) {
                        volume = LibraryDataStore.getVolumeById(mainActivity, sku);
                    } else {
                        volume = null;
                    }
                    // The volume flags count as on only when the stored value is exactly "Y". A
                    // missing volume, a null value or any other string all count as off.
                    boolean z = volume != null && volume.getAsString("show_footnote_links") != null && volume.getAsString("show_footnote_links").equals("Y");
                    isMenuOpen = z;
                    z = volume != null && volume.getAsString("show_color_coding") != null && volume.getAsString("show_color_coding").equals("Y");
                    colorCodingEnabled = z;
                    // Color coding is always turned off when hideTitle or finishedLoading is set,
                    // whatever the volume says.
                    if (hideTitle || finishedLoading) {
                        colorCodingEnabled = false;
                    }
                    commentaryId = volume == null ? null : volume.getAsString("tractate_sponsor");
                    contentId = volume == null ? null : volume.getAsString("tractate_sponsor_long");
                    bookId = volume != null ? volume.getAsString("id") : null;
                    Boolean builtProduction = PageMetadata.stageBuild;
                    // A stage build always turns isMenuOpen on, overriding the volume flag.
                    if (builtProduction) {
                        isMenuOpen = true;
                    }
                    // When finishedLoading is set, only the volume flags are refreshed. The file
                    // is not read again, and onResult goes straight to instantiateVilnaView.
                    if (ReaderFragment.this.finishedLoading) {
                        return Boolean.TRUE;
                    }
                    LibraryDataStore.FileRecord original = LibraryDataStore.loadFileRecord(mainActivity, appFilePath, true, true, true, false);
                    if (original == null) {
                        errorMessage = "App XML file null";
                        return Boolean.FALSE;
                    } else {
                        appXml = original.fileText;
                        if (appXml == null) {
                            errorMessage = "App XML file not readable as string";
                            return Boolean.FALSE;
                        } else {
                            appXml = ContentHelper.replaceOddChars(appXml);
                            appXml = ContentHelper.replaceContentTypesWithHebrew2(appXml);
                            // Rules are applied only in preview. The seen keys are cleared first
                            // so that every load starts from an empty set.
                            if (ReaderFragment.this.inPreview) {
                                ContentHelper.clearSeenKeys();
                                appXml = ContentHelper.applyRules(mainActivity, appXml);
                                if (ReaderFragment.this.forceReload) {
                                    mainActivity.setVolumeList(AppState.getCurrentPageId(), appXml);
                                }
                            }
                            // Extra attributes are inserted into every "<page" tag: the build
                            // kind, the italic setting, the optional-prayers count, and optionally
                            // showprintpagenumbers. This has to happen before parsing so the
                            // parser sees them. The format string ends with %s, and the last
                            // argument either begins with a space or is empty.
                            appXml = HtmlUtils.replaceAllOccurrences(appXml, "<page", String.format("<page build=\"%s\" italic = \"%s\" optional_prayers = \"%s\"%s", new Object[] { builtProduction ? "stage" : "production", PreferenceUtils.getPrefBoolean(mainActivity, R.string.preference_italicize_translation) ? "on" : "off", Integer.valueOf(DramebexSettings.getOptionalPrayers(mainActivity)), PreferenceUtils.getPrefBoolean(mainActivity, R.string.preference_show_print_page_number) ? " showprintpagenumbers=\"yes\"" : "" }));
                            // Every "app_images" occurrence is replaced with the storage path so
                            // image references resolve on the device.
                            appXml = HtmlUtils.replaceAllOccurrences(appXml, "app_images", AppDirectory.getStoragePath());
                            EventTracker.recordFlagEvent("NewParser");
                            TalmudParser parser = new TalmudParser();
                            TalmudParser.ParseResult result = parser.parseString(appXml, is3Part, autoAdvance, forceReload, isBookletVolume, showTranslation, hasTranslationPane, footnoteMode, true);
                            footnotesList = result.talmudItems;
                            annotations = result.talmudWords;
                            hasSecondary = result.hasFootnote;
                            highlightList2 = result.links;
                            pageInfo = result.pageMeta;
                            if (!result.isTalmud) {
                                allPhrases = result.otherItems;
                                filteredPhrases = result.otherWords;
                                englishWords = result.pageRects;
                            }
                            EventTracker.recordEvent("NewParser");
                            // In any of these modes, the secondary text is the processed app XML
                            // itself. Otherwise it is loaded from the file named by
                            // pageInfo.originalXml, which exists only after parsing, so this step
                            // must come after parseString.
                            if (is3Part || inPreview || showTranslation || hasTranslationPane || hideTitle || isLoading2 || isNightMode || isCompact) {
                                currentTitle = appXml;
                            } else {
                                original = LibraryDataStore.loadFileRecord(mainActivity, ReaderFragment.this.pageInfo.originalXml, true, true, true, false);
                                if (original == null) {
                                    errorMessage = "Orig XML file null";
                                    return Boolean.FALSE;
                                } else {
                                    currentTitle = ContentHelper.replaceOddChars(original.fileText);
                                    currentTitle = ContentHelper.replaceContentTypesWithHebrew2(currentTitle);
                                    // For a language other than "eng", every "-eng-" in the
                                    // original text is rewritten to the current language code, so
                                    // language-specific references in it point to the matching
                                    // files.
                                    if (!"eng".equals(ReaderFragment.this.language2)) {
                                        currentTitle = currentTitle.replace("-eng-", "-" + ReaderFragment.this.language2 + "-");
                                    }
                                }
                            }
                            // The highlight terms come from the fragment's arguments, split on
                            // single spaces. If the argument is absent, neither text gets a
                            // selectedhighlight tag.
                            String args = ReaderFragment.this.getArguments().getString("wordsToHighlight");
                            if (args != null) {
                                dedicationLines = args.split(" ");
                                StringBuilder highlight = new StringBuilder("(");
                                int i = 0;
                                String[] split = dedicationLines;
                                int length = split.length;
                                int i2 = 0;
                                while (i2 < length) {
                                    String s = split[i2];
                                    // Empty pieces come from repeated or leading spaces in the
                                    // argument and are skipped. Because i counts only the terms
                                    // actually added, the "|" separator never appears first and
                                    // never appears twice in a row.
                                    if (!TextUtils.isEmpty(s)) {
                                        boolean hasWordBoundaries = true;
                                        // A "*" anywhere in a term drops the word boundaries, so
                                        // the term can match inside a longer word. Every "*" is
                                        // removed before the term goes into the pattern.
                                        if (s.contains("*")) {
                                            s = HtmlUtils.replaceAllOccurrences(s, "*", "");
                                            hasWordBoundaries = false;
                                        }
                                        if (i > 0) {
                                            highlight.append("|");
                                        }
                                        if (hasWordBoundaries) {
                                            highlight.append("\\b");
                                        }
                                        // Each letter may be followed by Hebrew vowel and cantillation marks
                                        int b = 0;
                                        while (b < s.length()) {
                                            // Each character is put into the pattern as it is,
                                            // without escaping, so regex metacharacters in the
                                            // highlight words keep their regex meaning.
                                            highlight.append(s.substring(b, b + 1)).append("[\u0591-\u05C4]*");
                                            b++;
                                        }
                                        if (hasWordBoundaries) {
                                            highlight.append("\\b");
                                        }
                                        i++;
                                    }
                                    i2++;
                                }
                                String pattern = "(?i)" + highlight.append(")").append("(?=[^>]*(<|$))").toString();
                                ReaderFragment.this.appXml = appXml.replaceAll(pattern, "<selectedhighlight>$0</selectedhighlight>");
                                // The same pattern is applied to currentTitle. In the branch
                                // above, currentTitle can be the already-processed appXml itself,
                                // and in that case both strings get identical highlighting.
                                currentTitle = currentTitle.replaceAll(pattern, "<selectedhighlight>$0</selectedhighlight>");
                            }
                            return Boolean.TRUE;
                        }
                    }
                } catch (Exception e) {
                    // The exception is reported in every case, with the current network state
                    // passed along. Any exception ends the load with FALSE and its message as the
                    // error text.
                    boolean report = AppUtils.isNetworkConnected(mainActivity);
                    errorMessage = e.getMessage();
                    AppLog.reportException(e, report);
                    return Boolean.FALSE;
                }
            }

            protected void onResult(Boolean result) {
                boolean showPage = false;
                // The fragment may be destroyed while the background load runs, so the result is
                // dropped in that case. The check is repeated below because the title and header
                // updates come in between.
                if (destroyed) {
                    return;
                }
                if (!result) {
                    showError(null, errorMessage);
                    return;
                }
                if (shareButton != null) {
                    if (colorCodingEnabled) {
                        shareButton.setVisibility(View.VISIBLE);
                    } else {
                        shareButton.setVisibility(View.GONE);
                    }
                }
                setupTipCards();
                if (finishedLoading) {
                    instantiateVilnaView();
                    return;
                }
                // The secondary pane is shown only when the page has footnote content. In footnote
                // mode this also depends on the tooltip check; otherwise it is shown only when the
                // chumash font (in preview) or the rashi font (outside preview) is set to Hebrew.
                if (!ReaderFragment.this.hasNotesOrLaw && !ReaderFragment.this.hasSecondary && splitView != null) {
                    splitView.setSecondaryHidden(true);
                } else if (!ReaderFragment.this.hasNotesOrLaw && ReaderFragment.this.hasSecondary && splitView != null) {
                    if (ReaderFragment.this.footnoteMode) {
                        if (shouldShowTooltip()) {
                            splitView.setSecondaryHidden(false);
                        } else {
                            splitView.setSecondaryHidden(true);
                        }
                    } else if (!inPreview || !PreferenceUtils.getPrefString(mainActivity, R.string.preference_chumash_font).equals(mainActivity.getString(R.string.font_hebrew))) {
                        if (inPreview || !PreferenceUtils.getPrefString(mainActivity, R.string.preference_rashi_font).equals(mainActivity.getString(R.string.font_hebrew))) {
                            splitView.setSecondaryHidden(true);
                        } else {
                            splitView.setSecondaryHidden(false);
                        }
                    } else {
                        splitView.setSecondaryHidden(false);
                    }
                }
                if (ReaderFragment.this.pageInfo != null) {
                    // The "notes" and "laws" stylesheets show only the secondary pane and hide the
                    // draggable panel. hasNotesOrLaw stays set afterwards, so the branch above
                    // leaves the split alone on later loads.
                    if (AppUtils.nullSafeEquals("notes", ReaderFragment.this.pageInfo.stylesheet) || AppUtils.nullSafeEquals("laws", ReaderFragment.this.pageInfo.stylesheet)) {
                        ReaderFragment.this.hasNotesOrLaw = true;
                        if (splitView != null) {
                            splitView.setSecondaryHidden(false);
                            splitView.setPrimaryHidden(true);
                        }
                        draggablePanel.setVisibility(View.GONE);
                        ReaderFragment.this.hasNotesOpened = true;
                    }
                    if (ReaderFragment.this.is3Part || showTranslation || footnoteMode || ReaderFragment.this.hasTranslationPane || forceReload || isBookletVolume || hideTitle) {
                        String currentPage = ReaderFragment.this.pageInfo.pageNumber;
                        if (ReaderFragment.this.showTranslation) {
                            currentPage = String.format("%s %s", new Object[] { currentValues.getAsString("toc_name1"), currentValues.getAsString("toc_name2") });
                        } else if (ReaderFragment.this.hasTranslationPane || isNightMode || isLoading2 || autoOpen || footnotesShown || ReaderFragment.this.hasNotes) {
                            currentPage = String.format("%s %s", new Object[] { currentValues.getAsString("toc_name1_orig"), currentValues.getAsString("toc_name2_orig") });
                        }
                        setTitleText(currentPage);
                    } else {
                        String pageNumber = ReaderFragment.this.pageInfo.pageNumber;
                        if (pageNumber != null) {
                            // Page numbers are stored with a "pg" prefix, which is stripped for
                            // display. For example, "pg12" becomes "12".
                            pageNumber = pageNumber.replace("pg", "");
                        }
                        String tractate = ReaderFragment.this.pageInfo.tractate;
                        if (ReaderFragment.this.boldTitle) {
                            if (ReaderFragment.this.pageInfo.origPageNumber != null) {
                                pageNumber = ReaderFragment.this.pageInfo.origPageNumber.replace("pg", "");
                            }
                            tractate = ReaderFragment.this.pageInfo.origTractate;
                        }
                        if (ReaderFragment.this.showTranslation) {
                            setTitleText(String.format("%s %s", new Object[] { currentValues.getAsString("toc_name1"), currentValues.getAsString("toc_name2") }));
                        } else if (ReaderFragment.this.hasTranslationPane || isNightMode || autoOpen || ReaderFragment.this.hasNotes || footnotesShown) {
                            setTitleText(String.format("%s %s", new Object[] { currentValues.getAsString("toc_name1_orig"), currentValues.getAsString("toc_name2_orig") }));
                        } else {
                            if (isLoading2) {
                                String titleFront = ContentHelper.replaceContentTypesWithHebrew(tractate);
                                String titleBack = ContentHelper.parsePageReference(pageNumber);
                                if (titleFront == null) {
                                    titleFront = "";
                                }
                                if (titleBack == null) {
                                    titleBack = "";
                                }
                                setTitleText(titleFront + " " + titleBack);
                            } else {
                                if (tractate != null) {
                                    tractate = AppUtils.toTitleCase(tractate.replace("_", " "));
                                }
                                if (tractate == null) {
                                    tractate = "";
                                }
                                if (pageNumber == null) {
                                    pageNumber = "";
                                }
                                String titleFront = null;
                                // For Yerushalmi volumes, a second, smaller line is added holding
                                // the halacha number, the Vilna pages in brackets, or both. The
                                // bold-title variants take precedence over the standard ones when
                                // they are present. If neither is present, the plain "tractate
                                // page" title is used.
                                if (LibraryDataStore.isYerushalmiVolume(mainActivity, AppState.getCurrentSku())) {
                                    String n = null;
                                    if (!TextUtils.isEmpty(ReaderFragment.this.pageInfo.halachaNbr)) {
                                        n = String.format("%s %s", new Object[] { ContentHelper.replaceContentTypesWithEnglish("halachaLong"), ReaderFragment.this.pageInfo.halachaNbr });
                                    }
                                    if (boldTitle && !TextUtils.isEmpty(ReaderFragment.this.pageInfo.origHalachaNbr)) {
                                        n = String.format("%s %s", new Object[] { ContentHelper.replaceContentTypesWithHebrew("halachaLong"), ReaderFragment.this.pageInfo.origHalachaNbr });
                                    }

                                    String v = null;
                                    if (PreferenceUtils.getPrefBoolean(mainActivity, R.string.preference_show_vilna_pages)) {
                                        if (!TextUtils.isEmpty(ReaderFragment.this.pageInfo.standardVilnaPages)) {
                                            v = ReaderFragment.this.pageInfo.standardVilnaPages;
                                        }
                                        if (boldTitle && !TextUtils.isEmpty(ReaderFragment.this.pageInfo.origStandardVilnaPages)) {
                                            v = ReaderFragment.this.pageInfo.origStandardVilnaPages;
                                        }
                                    }
                                    if (n != null || v != null) {
                                        if (v == null || n == null) {
                                            if (n != null) {
                                                titleFront = String.format("%s %s<br><font color=\"#333333\"><small>%s</small></font>", new Object[] { tractate, pageNumber, n });
                                            } else if (v != null) {
                                                titleFront = String.format("%s %s<br><font color=\"#333333\"><small>[%s]</small></font>", new Object[] { tractate, pageNumber, v });
                                            } else {
                                                titleFront = String.format("%s %s", new Object[] { tractate, pageNumber });
                                            }
                                        } else {
                                            titleFront = String.format("%s %s<br><font color=\"#333333\"><small>[%s] %s</small></font>", new Object[] { tractate, pageNumber, v, n });
                                        }
                                    }
                                }
                                if (!TextUtils.isEmpty(titleFront)) {
                                    setTitleText(titleFront);
                                } else {
                                    setTitleText(tractate + " " + pageNumber);
                                }
                            }
                        }
                    }
                    updateHeader();
                }
                if (destroyed) {
                    return;
                }
                if (compactZoom && !footnoteMode) {
                    isNavigating = true;
                    isLoading = true;
                    instantiateVilnaView();
                } else {
                    // The content page is index 1 in left-to-right layouts and index 0 in
                    // right-to-left ones.
                    int contentPage = !ReaderFragment.this.isRightToLeft ? 1 : 0;
                    boolean onContentPage = pager != null && pager.getCurrentItem() == contentPage;
                    if (!ReaderFragment.this.isNavigationEnabled()) {
                        showPage = onContentPage;
                    }
                    // With no content view yet, the web views are always set up, whatever the
                    // pager position.
                    if (contentView2 == null) {
                        showPage = true;
                    }
                    if (footnoteMode) {
                        isAutoScroll = true;
                        isNavigating = true;
                        loadMetaDataAsync();
                    } else if (showPage) {
                        isAutoScroll = true;
                        isLoading = true;
                        setupWebViews();
                    } else {
                        isNavigating = true;
                        isLoading = true;
                        instantiateVilnaView();
                    }
                }
            }
        }.execute(new Void[] { null });
    }

    private void handleSelection(LearningPlanHelper helper, ArrayList uncompletedList) {
        // With several uncompleted items, the choice goes to the adjust dialog. With exactly one,
        // its completion state is toggled directly, and both checkboxes are kept in step. An empty
        // list does nothing.
        if (uncompletedList.size() > 1) {
            new LearningPlanAdjustFragment().showForItems(this, uncompletedList);
        } else if (uncompletedList.size() == 1) {
            boolean checked = !((LearningPlanItem) uncompletedList.get(0)).isCompleted();
            learningPlanCheckbox.setChecked(checked);
            learningPlanCheckbox2.setChecked(checked);
            helper.setCompleted("MainFragment", (LearningPlanItem) uncompletedList.get(0), checked);
        }
    }

    private void updateLayout() {
        if (!this.bookmarked) {
            this.learningPlanCheckbox.setVisibility(View.GONE);
            this.learningPlanCheckbox2.setVisibility(View.GONE);
        } else {
            boolean isPaged = this.pager != null;
            // Only one of the two checkboxes is visible at a time. The first one shows on pager
            // page 0, or in right-to-left layouts when there is no pager; the second one shows
            // everywhere else.
            if ((this.isRightToLeft && (!isPaged || this.pager.getCurrentItem() == 0)) || (!this.isRightToLeft && isPaged && this.pager.getCurrentItem() == 0)) {
                this.learningPlanCheckbox.setVisibility(View.VISIBLE);
                this.learningPlanCheckbox2.setVisibility(View.GONE);
            } else {
                this.learningPlanCheckbox.setVisibility(View.GONE);
                this.learningPlanCheckbox2.setVisibility(View.VISIBLE);
            }
        }
        // The drawables jump to their final state so a visibility change doesn't animate a stale
        // check state.
        this.learningPlanCheckbox.jumpDrawablesToCurrentState();
        this.learningPlanCheckbox2.jumpDrawablesToCurrentState();
        if (this.carouselContainer != null) {
            int padding;
            // Compact zoom in landscape gets 64dp of side padding; every other case gets 32dp.
            if (this.compactZoom && this.mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                padding = AppUtils.dpToPx(64.0f, this.mainActivity);
                this.carouselContainer.setPadding(padding, 0, padding, 0);
                return;
            }
            padding = AppUtils.dpToPx(32.0f, this.mainActivity);
            this.carouselContainer.setPadding(padding, 0, padding, 0);
        }
    }

    private void highlightPhrases(String footnote, String content2, ArrayList phrases, boolean isContinuation) {
        boolean runCommentSearch = false;
        try {
            XPathQuery.XmlDocument book = getParsedBook();
            // The enclosing element of the orig-phrase with this id is looked up first. If there
            // is none, the search falls back to the great-grandparent of a comment-sep whose rid
            // matches.
            ArrayList origPhrases = XPathQuery.selectNodes(book, String.format("//orig-phrase[@id='%s']/..", new Object[] { footnote }));
            if (origPhrases == null || origPhrases.size() == 0) {
                origPhrases = XPathQuery.selectNodes(book, String.format("//comment-sep[@rid='%s']/../../..", new Object[] { footnote }));
            }
            // origPhrases may still be null here if the fallback query returns null. The resulting
            // exception is caught and logged below.
            if (origPhrases.size() > 0) {
                String currentId = ((XPathQuery.XmlNode) origPhrases.get(0)).getAttribute("id");
                if (!AppUtils.nullSafeEquals(this.currentCommentId, currentId)) {
                    this.currentCommentId = currentId;
                    AppState.setChumashVerseId(this.currentCommentId);
                    runCommentSearch = true;
                }
                // A comment search runs only when the current comment id changed, the
                // follow-passuk preference is set to follow, and hasNextPage is set. In that case
                // the phrases are handed to loadImageList instead of being highlighted.
                if (!PreferenceUtils.isPrefEqualTo(this.mainActivity, R.string.preference_pschen_comment_follow_passuk, R.string.pschen_follow_option_follow)) {
                    runCommentSearch = false;
                }
                if (!this.hasNextPage) {
                    runCommentSearch = false;
                }
            }
        } catch (Exception e) {
            AppLog.error("MainFragment", e);
        }
        if (runCommentSearch) {
            loadImageList(phrases, content2);
            return;
        }
        String footnoteHex = HtmlUtils.toHexColor(PreferenceUtils.getPrefInt(this.mainActivity, R.string.preference_footnote_text_color));
        String hlStyle = PreferenceUtils.getPrefString(this.mainActivity, R.string.preference_footnote_highlight_style);
        boolean shouldAdd = true;
        // shouldAdd is true only for the first phrase. That lets the first highlight start a new
        // set while later ones add to it, and only the first phrase is scrolled to.
        for (String phrase : (ArrayList<String>) phrases) {
            if (!this.footnoteMode || ContentHelper.shouldShowTagWarning(this.mainActivity, phrase, "notes")) {
                if (this.footnoteWebView != null && this.footnoteWebView.getJSInterface() != null) {
                    if (!isContinuation) {
                        this.footnoteWebView.getJSInterface().callHighlightPhraseMultiple(phrase, footnoteHex, hlStyle, shouldAdd);
                    }
                    if (shouldAdd && content2 == null && !"notes".equals(this.activeSection)) {
                        this.footnoteWebView.getJSInterface().callScrollToPhrase(phrase, true);
                    }
                }
            }
            shouldAdd = false;
        }
        // An explicit scroll target is scrolled to without the flag used for phrases. This never
        // happens in the "notes" section.
        if (content2 != null && !"notes".equals(this.activeSection)) {
            if (this.footnoteWebView != null && this.footnoteWebView.getJSInterface() != null) {
                this.footnoteWebView.getJSInterface().callScrollToPhrase(content2, false);
            }
        }
    }

    private String getPhraseText(String id) {
        // Ids containing "-w-" are read as words. In footnote mode, ids containing "-s-" are read
        // as sentences. If neither lookup yields text, the text comes from the phrase content with
        // tags stripped.
        if (id != null && id.contains("-w-")) {
            String query = String.format("//w[@id='%s']//text()", id);
            String text;
            try {
                text = XPathQuery.evaluate(getParsedBook(), query);
            } catch (Exception e) {
                AppLog.error("MainFragment", e);
                text = null;
            }
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        if (this.footnoteMode && id != null && id.contains("-s-")) {
            String query = String.format("//orig-sentence[@id='%s']//w", id);
            String text;
            try {
                text = XPathQuery.evaluate(getParsedBook(), query);
            } catch (Exception e) {
                AppLog.error("MainFragment", e);
                text = null;
            }
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        Phrase phrase = findPhrase(id);
        if (phrase != null) {
            // Maqaf joins words; show it as a plain space
            return ContentHelper.stripTags(ContentHelper.getPhraseContent(this.mainActivity, phrase.id, AppState.getCurrentPageId(), true).text).replace("\u05be", " ");
        }
        return null;
    }

    private void updatePdfButtons() {
        PullPdfView pdfView = null;
        if (!(this.contentView2 == null || !(this.contentView2 instanceof PullPdfView))) {
            pdfView = (PullPdfView) this.contentView2;
        }
        if (pdfView != null) {
            boolean forward;
            boolean back;
            int currentPage = pdfView.getCurrentPage();
            int totalPages = pdfView.getTotalPageCount();
            if (currentPage < totalPages - 1) {
                forward = true;
            } else {
                forward = false;
            }
            if (currentPage > 0) {
                back = true;
            } else {
                back = false;
            }
            if (this.currentPageId == null) {
                this.currentPageId = LibraryDataStore.getNextPageId(this.mainActivity, this, AppState.getCurrentPageId());
            }
            if (this.language == null) {
                this.language = LibraryDataStore.getPrevPageId(this.mainActivity, this, AppState.getCurrentPageId());
            }
            // Paging is still allowed at the first or last PDF page when a neighbouring page id
            // exists. The ids are looked up once and cached; the previous-page id is stored in the
            // language field.
            if (!forward && this.currentPageId == null) {
                forward = false;
            } else {
                forward = true;
            }
            if (!back && this.language == null) {
                back = false;
            } else {
                back = true;
            }
            // Which pair of direction flags receives back/forward depends on isBackEnabled. The
            // other pair is always set to false.
            if (!this.isBackEnabled) {
                pdfView.setScrollableDirections(false, false, back, forward);
            } else {
                pdfView.setScrollableDirections(back, forward, false, false);
            }
        }
    }

}
