package com.dormedex.digitallibrary;
import R.AppLog;
import R.AppUtils;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dormedex.digitallibrary.db.DB_Bnh;
import com.dormedex.digitallibrary.leaf.VilnaPagingEpubWebView;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.RBSplitView;

import app.data.AppState;
import app.data.ContentHelper;
import app.highlight.JsHighlightView;
import app.highlight.PhraseHighlighter;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import R.CollectionUtils;
import R.IoUtils;
import java.util.ArrayList;

import app.model2.Phrase;
import app.model2.FootnoteRef;
import app.model2.BookmarkRecord;

public class ReaderFragment extends AppFragment2 {

    private PhraseHighlighter highlightManager;
    private ArrayList bookmarks3;
    private String bookPrefix;
    private String bookId;
    private String activeSection;
    private int defaultBackgroundRes2;
    public boolean footnoteMode;
    public boolean autoSelect;
    public boolean autoSelectFootnotes;
    public boolean autoAdvance;
    public boolean forceReload;
    boolean destroyed;
    public Phrase currentPhrase;
    private boolean pendingScroll;
    public ArrayList footnotesList;
    public String currentCommentId;
    public PopUpView contentView2;
    public PopUpHtmlView footnoteWebView;
    public PopUpHtmlView translationWebView;
    private boolean hasCommentary2;
    public boolean hasCommentary;
    public PopUpHTMLView htmlPopUp;
    RBSplitView splitView;
    String appXml;
    private DraggableLinearLayout draggablePanel;

    public ArrayList allPhrases;

    boolean isFirstLoad;

    public boolean boldTitle;

    private Button shareButton;
    private Button copyButton;
    private Button closeButton;
    private Button actionButton3;
    private AutoImageButton autoImageButton;
    private ViewGroup containerView;
    private ImageView imageView;
    private ArrayList bookmarkItems;
    private String bookId2;
    private Long bookmarkId;
    private ArrayList englishWords;

    public void updateHighlights(Phrase highlightPhrase, boolean saveState, boolean skipHighlight, String selectedId)  {
        if (destroyed || getView() == null || (allPhrases == null)) {
            return;
        }

        boolean hasHL = false;

        if (footnoteMode || autoSelect) {
            if (highlightManager == null) {
                highlightManager = new PhraseHighlighter(this);
            }
            if (highlightPhrase != null && highlightPhrase.highlighted) {
                highlightManager.highlightPhraseDefault(highlightPhrase);
            } else {
                highlightManager.clearHighlights();
            }
            hasHL = true;
        }

        ArrayList ids = new ArrayList();
        ArrayList fids = new ArrayList(); // footnote ids, appended after the others
        Phrase relatedPhrase = null;
        String mefaresId = null;

        if (highlightPhrase != null && highlightPhrase.highlighted) {
            if (footnoteMode) {
                ids.add(highlightPhrase.id);
            }
            if ("elucidation".equals(highlightPhrase.kind)) {
                // elucidations get no extra handling
            }
            // BHT: If a footnote references the meforesh of that bhtcomm, then highlight that phrase too in HB
            if (highlightPhrase.id != null && highlightPhrase.id.contains("-isch-")) {
                String commId = null;

                if (allPhrases != null) {
                    // The break only leaves the inner loop, so scanning continues and the last
                    // matching reference in allPhrases determines commId.
                    for (Phrase p : (ArrayList<Phrase>) allPhrases) {
                        if (p != null && p.refs != null) {
                            for (FootnoteRef ref : (ArrayList<FootnoteRef>) p.refs) {
                                if (AppUtils.nullSafeEquals(ref.targetId, highlightPhrase.id) && ref.commentaryId != null) {
                                    commId = ref.commentaryId;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (commId != null) {
                    String isid = null;
                    for (Phrase p : (ArrayList<Phrase>) allPhrases) {
                        if (p != null && p.refs != null) {
                            for (FootnoteRef ref : (ArrayList<FootnoteRef>) p.refs) {
                                if (AppUtils.nullSafeEquals(ref.commentaryId, commId) && AppUtils.nullSafeEquals(ref.type, "talmud")) {
                                    isid = ref.targetId;
                                    break;
                                }
                            }
                        }
                    }
                    // The talmud target id is only queued when the footnote view has a JS
                    // interface to receive it.
                    if (isid != null && footnoteWebView != null && footnoteWebView.getJSInterface() != null) {
                        ids.add(isid);
                    }
                }
            }
            // If this is a commentary, highlight the target (Hebrew) phrase
            if (AppUtils.nullSafeEquals(highlightPhrase.type, "talmud") || (footnoteMode && AppUtils.nullSafeEquals(highlightPhrase.type, "com-phrase"))) {
                relatedPhrase = highlightPhrase;
            }

            // Highlight parent phrases of any footnotes we find
            if (highlightPhrase != null && highlightPhrase.refs != null) {
                ArrayList footnoteRefs = highlightPhrase.refs;
                for (FootnoteRef fn : (ArrayList<FootnoteRef>) footnoteRefs) {
                    if (footnoteMode) {
                        if (fn.targetId != null) {
                            ids.add(fn.targetId);
                        }
                    }
                    // If this has a reference to a talmud phrase
                    // If the entire phrase is simply a Hebrew reference, it actually means we want to highlight target of the reference and not the reference itself.
                    if (fn.type != null && fn.type.equals("talmud")) {
                        // To figure out which phrase to highlight, we need to find the phrase that associates the talmud phrase with the key
                        for (Phrase phrase : (ArrayList<Phrase>) allPhrases) {
                            if (phrase.refs != null) {
                                for (FootnoteRef ref : (ArrayList<FootnoteRef>) phrase.refs) {
                                    // The loop keeps going after a match, so when several phrases
                                    // point at the same commentary, the last one in allPhrases
                                    // wins.
                                    boolean isSame = ref.commentaryId != null && fn.targetId != null && ref.commentaryId.equals(fn.targetId);
                                    if (isSame) {
                                        // this phrase refers to it.
                                        relatedPhrase = phrase;
                                    }
                                }
                            }
                        }
                        // For a "-cc-" phrase, use the phrase of its talmud reference instead
                        if (relatedPhrase != null && relatedPhrase.id != null && (relatedPhrase.id.contains("-cc-"))) {
                            Phrase bhtPhrase = null;
                            if (relatedPhrase.refs != null) {
                                for (FootnoteRef ref : (ArrayList<FootnoteRef>) relatedPhrase.refs) {
                                    // This throws a NullPointerException if a reference on a
                                    // "-cc-" phrase has a null type.
                                    if (ref.type.equals("talmud")) {
                                        bhtPhrase = findPhrase(ref.targetId);
                                    }
                                }
                            }
                            if (bhtPhrase != null) {
                                relatedPhrase = bhtPhrase;
                            }
                        }
                        // That phrase is what we want to highlight
                        if (relatedPhrase != null) {
                            relatedPhrase.highlighted = true;
                        }
                    } else if (fn.type != null && fn.type.equals("applinker")) {
                        // This ends the whole method, not just the loop: no highlights are pushed,
                        // no popup is shown and no state is saved for an application link.
                        return; // we should return here. this is a application link
                    }
                    else {
                        boolean isSimpleByRS = PreferenceUtils.getPrefBoolean(mainActivity, R.string.bht_simple_interpretation);
                        boolean isDetailedByRS = PreferenceUtils.getPrefBoolean(mainActivity, R.string.bht_detailed_interpretation);

                        ArrayList myFilteredList = new ArrayList();
                        for (Phrase ph : (ArrayList<Phrase>) allPhrases) {
                            if (AppUtils.nullSafeEquals(ph.id, fn.targetId)) {
                                myFilteredList.add(ph);
                            }
                        }
                        for (Phrase phrase1 : (ArrayList<Phrase>) myFilteredList) {
                            // With both interpretation preferences on, every phrase with a
                            // matching id is highlighted. With only one on, the choice depends on
                            // whether the reference type is rashi, tosefos or musaf_rashi.
                            if (isSimpleByRS && isDetailedByRS) {
                                phrase1.highlighted = true;
                                if (autoAdvance || footnoteMode) {
                                    if (phrase1.refs != null) {
                                        String[] targetComms = {"-rsh-", "-bht-", "-pirush-", "-isch-"};

                                        for (FootnoteRef fnref : (ArrayList<FootnoteRef>) phrase1.refs) {
                                            boolean matchedTarget = false;
                                            for (String target : targetComms) {
                                                if (fnref.commentaryId != null && fnref.commentaryId.contains(target)) {
                                                    Phrase foundPhrase = findPhrase(fnref.targetId);
                                                    if (foundPhrase != null && !TextUtils.isEmpty(foundPhrase.id)) {
                                                        foundPhrase.highlighted = true;
                                                        ids.add(foundPhrase.id);
                                                    } else if (foundPhrase == null) {
                                                        AppLog.debug("MainFragment", "not found");
                                                    }
                                                    matchedTarget = true;
                                                    break;
                                                }
                                            }
                                            // only references without a matching commentary fall back to the original
                                            if (!matchedTarget && "orig-sep".equals(fnref.role)) {
                                                Phrase foundPhrase = findPhrase(fn.targetId);
                                                if (foundPhrase != null && !TextUtils.isEmpty(foundPhrase.id)) {
                                                    foundPhrase.highlighted = true;
                                                    ids.add(foundPhrase.id);
                                                } else if (foundPhrase == null) {
                                                    AppLog.debug("MainFragment", "not found");
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (isSimpleByRS && (AppUtils.nullSafeEquals(fn.type, "rashi") || AppUtils.nullSafeEquals(fn.type, "tosefos") || AppUtils.nullSafeEquals(fn.type, "musaf_rashi"))) {
                                phrase1.highlighted = true;
                            } else if (isDetailedByRS && !(AppUtils.nullSafeEquals(fn.type, "rashi") || AppUtils.nullSafeEquals(fn.type, "tosefos") || AppUtils.nullSafeEquals(fn.type, "musaf_rashi"))) {
                                phrase1.highlighted = true;
                            }
                        }

                    }

                    if (AppUtils.nullSafeEquals(fn.role, "eng-sep")) {
                        boolean showEnglishTranslation = PreferenceUtils.getPrefBoolean(mainActivity, R.string.bht_english);
                        // The "-eng-" part of the target id is replaced with the current language
                        // code. For example "x-eng-5" with code "he" becomes "x-he-5".
                        String key2 = fn.targetId.replace("-eng-", String.format("-%s-", AppState.getLanguageCode(mainActivity)));
                        ArrayList filteredList = CollectionUtils.filter(footnotesList,
                                item -> matchesTranslationPhrase(key2, (Phrase) item));
                        Phrase f = filteredList.size() > 0 ? (Phrase) filteredList.get(0) : null;
                        if (f != null) {
                            f.highlighted = true;
                        }
                        if (showEnglishTranslation && f != null) {
                            for (FootnoteRef fng : (ArrayList<FootnoteRef>) f.refs) {
                                if (AppUtils.nullSafeEquals(fng.type, "footnote") || AppUtils.nullSafeEquals(fng.type, "footnotes")) {
                                    fids.add(fn.targetId);
                                }
                            }
                        }

                        String labelSearch = key2;
                        filteredList = CollectionUtils.filter(allPhrases,
                                item -> matchesPhraseId(labelSearch, (Phrase) item));
                        // Main phrases are searched first; footnotes are only searched when no
                        // main phrase matches.
                        if (filteredList.size() == 0) {
                            filteredList = CollectionUtils.filter(footnotesList,
                                    item -> matchesFootnoteId(labelSearch, (Phrase) item));
                        }

                        if (filteredList.size() > 0) {
                            Phrase p = (Phrase) filteredList.get(0);
                            // The anchor id is built from the phrase's anchorBase plus the
                            // "-anchor" suffix. For example anchorBase "p12" gives "p12-anchor".
                            String phraseId = String.format("%s-anchor", p.anchorBase);
                            mefaresId = ContentHelper.toggleOrgTag(mainActivity, phraseId, false);
                        }
                    }
                }
            }
        }

        if (highlightPhrase != null) {
            // Because && binds tighter than ||, this is true whenever footnoteMode is set, or when
            // autoAdvance is on for a "rav" phrase that has refs.
            if ((autoAdvance && highlightPhrase.type.equals("rav")) && (highlightPhrase.refs != null) || footnoteMode) {
                // Default highlight -- highlight the footnotes of the selected phrase as well
                if (highlightPhrase.refs != null) {
                    ArrayList footnoteRefs = highlightPhrase.refs;
                    for (FootnoteRef fn : (ArrayList<FootnoteRef>) footnoteRefs) {
                        Phrase footnotePhrase = findPhrase(fn.targetId);
                        if (footnotePhrase != null) {
                            // The selected phrase's highlight state is copied rather than set to
                            // true, so deselecting a phrase also clears its footnotes.
                            footnotePhrase.highlighted = highlightPhrase.highlighted;
                        }
                    }
                }

                // For a commentary, we actually want to highlight the target phrase, which is the phrase that REFERENCES our selectedPhrase
                for (Phrase phrase : (ArrayList<Phrase>) allPhrases) {
                    // Every phrase in allPhrases must have non-null refs here, or the loop throws.
                    for (FootnoteRef fn : (ArrayList<FootnoteRef>) phrase.refs) {
                        // Footnote of this phrase references our selectedPhrase
                        if (AppUtils.nullSafeEquals(fn.targetId, highlightPhrase.id)) {
                            phrase.highlighted = highlightPhrase.highlighted;
                            break;
                        }
                    }
                }

                // default highlight -- for footnotes attached to footnotes
                for (Phrase phrase : (ArrayList<Phrase>) footnotesList) {
                    // Every phrase in footnotesList must have non-null refs here, or the loop
                    // throws.
                    for (FootnoteRef fn : (ArrayList<FootnoteRef>) phrase.refs) {
                        // Footnote of this phrase references our selectedPhrase
                        if (AppUtils.nullSafeEquals(fn.targetId, highlightPhrase.id)) {
                            phrase.highlighted = highlightPhrase.highlighted;
                            break;
                        }
                    }
                }
            }
        }

        // Keep a list of phrases to scroll through
        ArrayList phrases = new ArrayList<Phrase>();
        Phrase firstPhrase = null;
        for (Phrase phrase : (ArrayList<Phrase>) allPhrases) {
            if (phrase.highlighted) {
                if (firstPhrase == null)
                    firstPhrase = phrase;
                phrases.add(phrase);
            }
        }

        // Parsed as (autoSelectFootnotes && forceReload) || footnoteMode.
        if (autoSelectFootnotes && forceReload || footnoteMode) {
            for (Phrase phrase : (ArrayList<Phrase>) footnotesList) {
                if (phrase.highlighted) {
                    phrases.add(phrase);
                }
            }
        }
        // Footnote ids are appended only after every other id, so they always come last in the
        // list passed to highlightPhrases.
        ids.addAll(fids);

        // remove duplicates
        ArrayList filteredIds = new ArrayList();
        for (String idt : (ArrayList<String>) ids) {
            if (!filteredIds.contains(idt)) {
                filteredIds.add(idt);
            }
        }

        // When there is no mefaresId from an "eng-sep" reference, the selected phrase id is used
        // instead. A "com-phrase" overrides it with the target of its last "com-phrase" role
        // reference.
        if (footnoteMode && AppState.isSampleUpdateNeeded(mainActivity)) {
            if (mefaresId == null && highlightPhrase != null) {
                mefaresId = highlightPhrase.id;
                if ("com-phrase".equals(highlightPhrase.type)){
                    for (FootnoteRef ref : (ArrayList<FootnoteRef>) highlightPhrase.refs) {
                        if ("com-phrase".equals(ref.role)) {
                            mefaresId = ref.targetId;
                        }
                    }
                }
            }

            String scrollId = (highlightPhrase == null) ? null : highlightPhrase.id;
            highlightPhrases(scrollId, mefaresId, filteredIds, hasHL);
        }
        // The plain phrase list is only shown when the PhraseHighlighter path above was skipped.
        if (contentView2 != null && !hasHL) {
            contentView2.showPhrases(phrases, null);
        }
        boolean quickScrollNeeedIt = relatedPhrase != null && !skipHighlight && shouldShowNavigation(null);
        if (quickScrollNeeedIt) {
            // The saved quick-scroll position is restored only when the panel is hidden, so a
            // panel that is already showing keeps its place.
            if (!draggablePanel.isShown()) {
                draggablePanel.restorePosition(AppState.getQuickScrollPos(), false, false);
            }
            draggablePanel.setVisibility(View.VISIBLE);
            draggablePanel.animate().alpha(1f).scaleX(1f).setListener(null);
        }

        // currentPhrase is overwritten with relatedPhrase here, and this can be null.
        currentPhrase = relatedPhrase;
        // keep the first element if the selected phrase is not on this page
        if (autoSelect && (firstPhrase != null && (highlightPhrase == null || !allPhrases.contains(highlightPhrase)))) {
            highlightPhrase = firstPhrase;
        }

        if (highlightPhrase != null && highlightPhrase.equals(currentPhrase)) {
            if (skipHighlight && !htmlPopUp.isShown()) {
                showPdfPopup(currentPhrase, true /*enabled*/, true /*proceed*/);

                if (contentView2 != null && contentView2 instanceof JsHighlightView && contentView2.getJSInterface() != null ) {
                    // The JS scroll is skipped for the "vilna" section.
                    if (!"vilna".equals(activeSection)) {
                        contentView2.getJSInterface().callScrollToPhrase(currentPhrase.id, true);
                    }
                }
            } else if (selectedId == null || !"vilna".equals(activeSection) || selectedId.equals(currentPhrase.id)) {
                showPopup(currentPhrase, true);
            }
        } else {
            if (highlightPhrase != null && contentView2 != null && contentView2 instanceof JsHighlightView && contentView2.getJSInterface() != null) {
                if (!"vilna".equals(activeSection))  {
                    contentView2.getJSInterface().callScrollToPhrase(highlightPhrase.id, true);
                }
            }
            showPopup(null, true);

        }

        // save the state
        if (saveState && currentPhrase != null) {
            scheduleSearch(AppState.getCurrentPageId(), bookId2, currentPhrase.translationId, currentPhrase.id, currentCommentId, true);

            AppState.setCurrentTranslationPhraseId(bookId2);
            AppState.setSelectedVilnaPhraseId(currentPhrase.id);
            AppState.setSelectedTranslationPhraseId(currentPhrase.translationId);
        }
    }

    /**
     * Runs once after load. Bookmark ids in the arguments are cleared after they are read, so
     * recreating the view does not repeat the jump. onStartupHighlightDone is called at the end of
     * every path except when the fragment is destroyed.
     */
    public void applyStartupHighlight() {
        if (destroyed) {
            return;
        }
        if (footnoteWebView != null && getArguments().getString("ARG_KEY_FN_BNH") != null) {
            Cursor c = mainActivity.getContentResolver().query(
                    DB_Bnh.Table.BOOKMARK.getUri(),
                    null, "_id = ?", new String[]{getArguments().getString("ARG_KEY_FN_BNH")}, null);
            // The argument is cleared before the cursor is read, so a bookmark id that fails to
            // load is still consumed.
            getArguments().putString("ARG_KEY_FN_BNH", null);
            if (c != null && c.moveToFirst()) {
                BookmarkRecord fnBnh = new BookmarkRecord(c);
                if (fnBnh.location != null) {
                    highlightBookmark(fnBnh, (View) footnoteWebView);
                }
            }
            IoUtils.closeCursor(c);
        } else if (translationWebView != null && getArguments().getString("ARG_KEY_TRANSLATION_BNH") != null) {
            Cursor c = mainActivity.getContentResolver().query(
                    DB_Bnh.Table.BOOKMARK.getUri(),
                    null, "_id = ?", new String[]{getArguments().getString("ARG_KEY_TRANSLATION_BNH")}, null);
            getArguments().putString("ARG_KEY_TRANSLATION_BNH", null);
            if (c != null && c.moveToFirst()) {
                final BookmarkRecord bnh2 = new BookmarkRecord(c);
                if (bnh2.location != null) {
                    // A 500 ms delay before highlighting in the translation view.
                    translationWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            highlightBookmark(bnh2, (View) translationWebView);
                        }
                    }, 500L);
                }
            }
            IoUtils.closeCursor(c);
        } else if (translationWebView != null && getArguments().getBoolean("highlightFirst")) {

                // highlight first phrase
                if (allPhrases != null) {
                    // The first "talmud" phrase is chosen. Every phrase must have a non-null type,
                    // or equals throws.
                    for (int i=0;i<allPhrases.size();i++) {
                        Phrase p = (Phrase) allPhrases.get(i);
                        if (p.type.equals("talmud")) {
                            currentPhrase = p;
                            break;
                        }
                    }
                }
                if (currentPhrase != null) {
                    currentPhrase.highlighted = true;
                    highlightPhrase(currentPhrase.translationId, false, true, false);
                }
        } else if (translationWebView != null && getArguments().getBoolean("highlightLast")) {

            if (allPhrases != null) {
                for (int i = allPhrases.size() - 1; i >= 0; i--) {
                    Phrase p = (Phrase) allPhrases.get(i);
                    if (p.type.equals("talmud")) {
                        currentPhrase = p;
                        break;
                    }
                }
            }
            // On a forced reload the last phrase is picked but not highlighted.
            if (currentPhrase != null && !forceReload) {
                currentPhrase.highlighted = true;
                highlightPhrase(currentPhrase.translationId, false, true, false);
            }
        } else if (translationWebView!=null) {
            String selectedId = AppState.getCurrentTranslationPhraseId();
            String scrollKey = AppState.getSelectedTranslationPhraseId();
            if (scrollKey != null) {
                Phrase selectedPhrase = findItemByKey(scrollKey);
                if (selectedPhrase != null) {
                    // Vilna phrases, and Hebrew phrases when boldTitle is off, scroll by their
                    // translation id. Other phrases scroll by their own id.
                    scrollKey = (selectedPhrase.id.contains("-vil-") || (!boldTitle && selectedPhrase.id.contains("-heb-"))) ? selectedPhrase.translationId : selectedPhrase.id;
                    if (scrollKey != null) {
                        pendingScroll = true;
                        highlightPhrase(scrollKey, false, true, false);
                    }
                } else {
                    pendingScroll = true;
                    highlightPhrase(scrollKey, false, true, false);
                }
            } else if (selectedId != null) {
                // A footnote id first scrolls the footnote view. It is then swapped for the
                // matching footnote's id when one is found.
                if (footnoteWebView != null && selectedId.contains("-fn-")) {
                    footnoteWebView.getJSInterface().callScrollToFootnote(selectedId, false);
                    Phrase f = findFootnoteById(selectedId);
                    if (f != null) {
                        selectedId = f.id;
                    }
                }
                pendingScroll = true;
                translationWebView.getJSInterface().callScrollToPhrase(selectedId, false /*highlight*/);

            } else if (footnotesList != null){
                if (footnotesList.size() > 0) {
                    Phrase selectedPhrase = (Phrase) footnotesList.get(0);
                    AppState.setCurrentTranslationPhraseId(selectedPhrase.id);
                }
            }
        }
        BookmarkRecord bnh;
        if (getArguments().getString("ARG_KEY_VILNA_BNH") != null) {
            Cursor c = mainActivity.getContentResolver().query(
                    DB_Bnh.Table.BOOKMARK.getUri(),
                    null
                    , "_id = ?", new String[]{getArguments().getString("ARG_KEY_VILNA_BNH")}, null
            );
            getArguments().putString("ARG_KEY_VILNA_BNH", null);
            // Unlike the cursors above, this one is used without a null check.
            if (c.moveToFirst()) {
                bnh = new BookmarkRecord(c);
            } else {
                bnh = null;
            }
            c.close();
        } else {
            bnh = null;
        }
        if (bnh != null) {
            if (bnh.location != null && contentView2!=null) {
                if (hasCommentary && contentView2 instanceof VilnaPagingEpubWebView) {
                    ((VilnaPagingEpubWebView)contentView2).scrollToPhrase(bnh);
                } else {
                    BookmarkRecord finalBnh1 = bnh;
                    ((View)contentView2).post(() -> scrollToPhrase(finalBnh1));
                }
            }
        } else {
            String scrollKey = AppState.getSelectedVilnaPhraseId();
            String currentPhraseId = AppState.getChumashVerseId();
            boolean foundVerseId = false;
            boolean showOnlyStart = true;
            if (scrollKey == null && currentPhraseId != null && getArguments() != null) {
                showOnlyStart = getArguments().getBoolean("chumashHighlightVerse", false);
                boolean showOnlyEnd = getArguments().getBoolean("chumashHighlightVerseLast", false);
                String quickScrollType = AppState.getQuickScrollType();
                String scrollKey2 = currentPhraseId;
                ArrayList phrases = CollectionUtils.filter(allPhrases,
                        item -> matchesVerse(scrollKey2, quickScrollType, (Phrase) item));
                // Chooses the last matching verse phrase when chumashHighlightVerseLast is set,
                // and the first one otherwise. With no match it falls back to the raw verse id.
                scrollKey = phrases.size() > 0 ? ((Phrase) phrases.get(showOnlyEnd ? phrases.size() - 1 : 0)).id : currentPhraseId;
                foundVerseId = true;
            }
            if (scrollKey != null) {
                Phrase selectedPhrase = findItemByKey(scrollKey);
                if (selectedPhrase != null && showOnlyStart) {
                    selectedPhrase.highlighted = true;
                    // skipHighlight is passed true only when the key came from saved state rather
                    // than from the verse lookup.
                    updateHighlights(selectedPhrase, false, !foundVerseId, null);
                    if (foundVerseId && selectedPhrase.translationId != null) {
                        highlightPhrase(selectedPhrase.translationId, false, true, true);
                    }
                }
            } else if (getArguments().getBoolean("highlightFirst")) {
                if (allPhrases != null) {
                    for (int i=0;i<allPhrases.size();i++) {
                        Phrase p = (Phrase) allPhrases.get(i);
                        if (p.type.equals("talmud")) {
                            currentPhrase = p;
                            break;
                        }
                    }
                }
                if (currentPhrase != null) {
                    currentPhrase.highlighted = true;
                    showPhrase(currentPhrase, false, null);
                }

            } else if (getArguments().getBoolean("highlightLast")) {


                int index = 0;
                // highlight last phrase
                for (int i = allPhrases.size() - 1; i >= 0; i--) {
                    if (allPhrases != null) {
                        Phrase p = (Phrase) allPhrases.get(i);
                        if (p.type.equals("talmud")) {
                            currentPhrase = p;
                            index = i;
                            break;
                        }
                    }
                }
                // The last-phrase jump only happens on the first load. A forced reload asks the JS
                // side to test quick scroll instead of highlighting.
                if (currentPhrase != null && isFirstLoad) {
                    if (forceReload) {
                        contentView2.getJSInterface().callTestPhraseForQuickScroll(currentPhrase, index, false);
                    } else {
                        currentPhrase.highlighted = true;
                        showPhrase(currentPhrase, false, null);
                    }
                }

            } else if (allPhrases != null && allPhrases.size() > 0){
                // With no selection, the first phrase is recorded as the current Vilna phrase
                // without highlighting it.
                AppState.setCurrentVilnaPhraseId(((Phrase) allPhrases.get(0)).id);
            }
        }

        mainActivity.onStartupHighlightDone();
    }

}
