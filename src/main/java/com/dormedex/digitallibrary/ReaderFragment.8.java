package com.dormedex.digitallibrary;
import R.AppLog;
import R.AppUtils;

import app.ui.PriorityAsyncTask;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import androidx.core.util.Pair;
import androidx.viewpager.widget.ViewPager;
import com.dormedex.digitallibrary.leaf.LeafPagingWebViewPopUpHolder;
import com.zenrirex.widget.AutoResizeTextView;
import com.zenrirex.widget.CustomWebView;
import com.zenrirex.widget.ProgramaticLearningPlanCheckbox;
import java.util.ArrayList;

import app.model2.Phrase;
import app.model2.BookmarkRecord;
import app.data.AppState;
import app.data.LibraryDataStore;
import app.highlight.PopUpView;
import app.highlight.PopUpHtmlView;
import app.navigation.BaseFragment;

public class ReaderFragment extends AppFragment2 {
    private int defaultBackgroundRes;
    private Button actionButton3;
    private String bookId;
    private String contentId;
    private ArrayList bookmarks3;
    private View headerView2;
    private ArrayList leftItems;
    private ArrayList historyItems;
    private boolean isLoading;
    private Button closeButton;
    private boolean isSearchOpen;
    private AutoResizeTextView carouselText;
    private BookmarkRecord activeEntry;
    private ImageView coverImage;

    private boolean hasNotesOrLaw;
    String currentTitle;
    private int currentPosition;
    private boolean canToggleNightMode;
    ViewGroup contentContainer;
    private ViewGroup contentContainer2;
    private ProgramaticLearningPlanCheckbox learningPlanCheckbox;

    public ContentValues currentValues;
    public boolean footnoteMode;
    public PopUpView contentView2;
    private boolean awaitingLoad;
    public ArrayList footnotesList;
    private ArrayList commentsList;
    public ArrayList allPhrases;
    private ViewPager pager;
    public PopUpBNHView bnhPopUp;
    private PopUpBNHView bnhPopUp2;
    public String currentCommentId;
    private String language;
    public boolean compactZoom;
    public Phrase currentPhrase;
    public boolean autoAdvance;
    public boolean footnotesShown;
    private boolean colorCodingEnabled;
    public boolean forceReload;
    public PopUpHTMLView htmlPopUp;
    public PopUpHtmlView translationWebView;
    public PopUpHtmlView footnoteWebView;
    private String appFilePath;
    boolean destroyed;
    public boolean hideTitle;
    private boolean fullscreen;
    PopUpBNHView bnhPopUp3;

    @Override
    public void onChildTransition(BaseFragment h_, boolean isForward) {
        super.onChildTransition(h_, isForward);

        // Only a ReaderFragment child carries the fullscreen state forward through its arguments.
        // For any other child, fullscreen is left by restoring the toolbar. In both cases this
        // fragment is then marked destroyed.
        if (h_ != null && h_ instanceof ReaderFragment) {
            Bundle arguments = h_.getArguments();
            if (arguments == null) {
                // setArguments can throw once the fragment's state is saved. The failure is
                // logged, and arguments stays non-null, so the flag is still written to the local
                // bundle.
                try {
                    arguments = new Bundle();
                    h_.setArguments(arguments);
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }

            if (arguments != null) {
                arguments.putBoolean("ARG_KEY_FULLSCREEN", fullscreen);
            }
        } else {
            if (fullscreen) {
                toggleToolbar(false);
            }
        }
        destroyed = true;
    }

    public void showPopUpForLink(CustomWebView webView, int left, int top, int height, int width, String label) {
        String clean = AppUtils.nullSafeEquals(label, "null") ? null : label;
        String finalLabel = clean;
        // This dereferences activeEntry before the null check below, so a null activeEntry while
        // footnoteMode is set throws here instead of returning.
        if (footnoteMode && activeEntry.linkId.contains("-fn-")) {
            finalLabel = "Footnote";
        }
        BookmarkRecord entry = activeEntry;
        if (entry == null) {
            return;
        }

        // Chooses which popup shows the link: bnhPopUp for the main content view, bnhPopUp3 for
        // the footnote view when both exist, and bnhPopUp2 for anything else.
        PopUpBNHView target = null;
        if (webView.equals(contentView2)) {
            target = bnhPopUp;
        } else if (bnhPopUp3 != null && footnoteWebView != null && webView.equals(footnoteWebView)) {
            target = bnhPopUp3;
        } else {
            target = bnhPopUp2;
        }

        // Leaf paging views convert x with their own mapping. Other views convert the dp value to
        // pixels directly.
        int popX = 0;
        if (webView instanceof LeafPagingWebViewPopUpHolder) {
            popX = ((LeafPagingWebViewPopUpHolder)webView).toPopUpX(left);
        } else {
            popX = AppUtils.dpToPx(left, mainActivity);
        }

        int popY = AppUtils.dpToPx(top, mainActivity);
        int popHeight = AppUtils.dpToPx(height, mainActivity);
        int popWidth = AppUtils.dpToPx(width, mainActivity);

        // Popups are positioned relative to the content container, so shift by the web view's offset
        if (webView.equals(translationWebView)) {
            int[] src = new int[2];
            webView.getLocationOnScreen(src);

            int[] target2 = new int[2];
            contentContainer.getLocationOnScreen(target2);

            int diff = src[1] - target2[1];
            popY += diff;
        }
        // This is the same vertical shift as for the translation view. For example, a footnote
        // view 300px below the container top moves the popup down by 300px.
        if (footnoteWebView != null && webView.equals(footnoteWebView)) {
            int[] src = new int[2];
            webView.getLocationOnScreen(src);

            int[] target2 = new int[2];
            contentContainer.getLocationOnScreen(target2);

            int diff = src[1] - target2[1];
            popY += diff;
        }

        String volume2 = entry.linkId;
        String chapterId = entry.chapterId;
        String seg = entry.segmentId;
        String k = entry.key;
        String ch = entry.section;
        String page2 = AppState.getCurrentPageId();
        // A null anchor is passed with the flag true and no record. Otherwise the active record
        // itself is passed along with the flag false.
        if (entry.anchor == null) {
            // The web view is cast to PageListener, so every view reaching here must implement it
            // or a ClassCastException is thrown.
            showPopUpNearView(target, activeEntry.text, true, volume2, volume2, page2, k, finalLabel, volume2, chapterId, ch, null, seg, popX, popY, popHeight, popWidth, (AbstractPopUpView.PageListener)webView);
        } else {
            BookmarkRecord p = activeEntry;
            showPopUpNearView(target, p.text, false, volume2, volume2, page2, k, finalLabel, volume2, chapterId, ch, p, seg, popX, popY, popHeight, popWidth, (AbstractPopUpView.PageListener)webView);
        }
    }

    /**
     * Looks up a phrase by id, searching allPhrases before footnotesList, so an id present in both
     * resolves to the "vilna" entry. The pair's first element names which list matched; null means
     * neither list holds the id, including when both lists are null.
     */
    public Pair findPhrasePair(String word) {
        if (allPhrases != null) {
            for (Phrase phrase : (ArrayList<Phrase>) allPhrases) {
                if (AppUtils.nullSafeEquals(phrase.id, word)) {
                    return new Pair("vilna", phrase);
                }
            }
        }

        if (footnotesList != null) {
            for (Phrase phrase : (ArrayList<Phrase>) footnotesList) {
                if (AppUtils.nullSafeEquals(phrase.id, word)) {
                    return new Pair("translation", phrase);
                }
            }
        }

        return null;
    }

    public Phrase findPhrase(String word) {
        Pair pair = findPhrasePair(word);
        if (pair == null) {
            return null;
        } else {
            return (Phrase)pair.second;
        }
    }

    public void loadPreviousPhrase(final boolean isForward, final boolean forceFullScreen, final boolean forcePortrait, final boolean isLoaded, final boolean retry) {
        if (isLoaded() || isSearchOpen) {
            return;
        }

        boolean updateValues = false;
        // When inside a commented page, this first steps back through historyItems one comment at
        // a time. It falls through to loading the previous page only when there is no earlier
        // comment.
        if (!isLoaded && getPageTypeLabel(forcePortrait) && currentCommentId != null && historyItems != null) {
            int i = historyItems.indexOf(currentCommentId) - 1;
            if (i < 0) {
                updateValues = true;
            } else {
                currentCommentId = (String)historyItems.get(i);
                AppState.setChumashVerseId(currentCommentId);
                mainActivity.openPageFromValuesFull(currentValues, false, false, false, null, null, null, null, false, null, currentCommentId, false, isForward, true);
                return;
            }
        }

        if (retry && contentView2 != null && contentView2.isVisible()) {
            updatePdfButtons();
            return;
        }

        // isSearchOpen acts as a busy flag. Further calls return early until showValues clears it,
        // so only one backward load runs at a time. If the task never reaches onResult, the flag
        // stays set.
        isSearchOpen = true;
        // This copies the flag into a final local so the background task can read it. It is true
        // only when currentCommentId is the first history item or is not in the list (indexOf
        // gives -1, so i becomes -2).
        final boolean reachedBoundary = updateValues;
        new PriorityAsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return loadValues((Void[]) objects);
            }

            @Override
            protected void onResult(Object o) {
                showValues((ContentValues)o);
            }

            protected ContentValues loadValues(Void... params) {
                String prevPageId = language;
                if (prevPageId == null) {
                    prevPageId = LibraryDataStore.getPrevPageId(mainActivity, ReaderFragment.this, AppState.getCurrentPageId());
                }

                boolean showHiddenPages = false;
                if (autoAdvance) {
                    showHiddenPages = true;
                    if (compactZoom) {
                        showHiddenPages = false;
                    } else if (AppState.getMainFragmentLayout() != 0) {
                        showHiddenPages = false;
                    }
                    if (hideTitle) {
                        showHiddenPages = false;
                    }
                }

                if (showHiddenPages) {
                    // Step back until a regular XML page is found
                    boolean isValid = false;
                    // This walk has no step limit. It ends only when a page lookup yields no
                    // filename, which returns null, or when an xml page without "-00" or "-laws"
                    // in its name is found. For example, "p-00.xml" and "p.html" are skipped,
                    // while "p.xml" stops the loop.
                    while (true) {
                        ContentValues values = LibraryDataStore.getPageById(mainActivity, prevPageId);
                        String filename = values == null ? null : values.getAsString("filename");

                        if (filename == null) {
                            break;
                        }

                        String[] parts = filename.split("\\.");
                        // When a name has no dot, split leaves one element, so the whole name is
                        // treated as the extension and never matches "xml".
                        String ext = parts.length > 0 ? parts[parts.length - 1] : null;

                        if (AppUtils.nullSafeEquals(ext, "xml") && !filename.contains("-00") && !filename.contains("-laws")) {
                            isValid = true;
                            break;
                        }

                        prevPageId = LibraryDataStore.getPrevPageId(mainActivity, ReaderFragment.this, prevPageId);
                    }

                    if (!isValid) {
                        return null;
                    }
                }
                return LibraryDataStore.getPageById(mainActivity, prevPageId);
            }

            protected void showValues(ContentValues values) {
                mainActivity.openPageFromValuesFull(values, false, isForward, forceFullScreen, null, null, null, null, true, null, null, reachedBoundary, isForward, isForward);
                isSearchOpen = false;
            }
        }.execute(new Void[]{null});
    }

    public boolean isExpanded() {
        return isLoading;
    }

    @Override
    public boolean isBackHandled() {
        // A visible header is dismissed first and the back press is consumed. Only otherwise does
        // the parent handle it.
        if (headerView2.isShown()) {
            headerView2.setVisibility(View.GONE);
            return true;
        }
        return super.isBackHandled();
    }

    /**
     * Moves one phrase from index, forward when retry is true and backward otherwise. Phrases that
     * fail the filters are skipped by recursing in the same direction, so a long run of rejected
     * phrases deepens the stack by one frame per phrase. Running past either end hands off to
     * next-page or previous-page loading.
     */
    public void quickScrollTo(final int index, final boolean retry) {
        if (!canToggleNightMode || destroyed || allPhrases == null) {
            awaitingLoad = false;
            return;
        }

        int newIndex;
        if (retry) {
            newIndex = index + 1;
        } else {
            newIndex = index - 1;
        }
        if (newIndex >= allPhrases.size()) {
            awaitingLoad = false;
            goToNextPage(true, false, false, true);
            return;
        } else if (newIndex < 0) {
            awaitingLoad = false;
            loadPreviousPhrase(true, false, false, false, true);
            return;
        }
        Phrase phrase = (Phrase)allPhrases.get(newIndex);
        // The scroll type follows the current phrase. Only phrases of that same type can be
        // selected, and the type is stored in AppState before filtering.
        String type = "talmud";
        if (currentPhrase != null && AppUtils.nullSafeEquals(currentPhrase.type, "com-phrase")) {
            type = "com-phrase";
        }
        AppState.setQuickScrollType(type);
        Phrase result;
        if (phrase != null && AppUtils.nullSafeEquals(phrase.type, type)) {
            Phrase result2;

            // In footnote mode on a page where getPageTypeLabel(false) holds, only phrases whose
            // commentId equals currentCommentId pass. Otherwise any phrase of the matching type
            // passes.
            if ((!footnoteMode || !type.equals("talmud") || !getPageTypeLabel(false) || AppUtils.nullSafeEquals(phrase.commentId, currentCommentId))
                    && (!footnoteMode || !type.equals("com-phrase") || !getPageTypeLabel(false) || AppUtils.nullSafeEquals(phrase.commentId, currentCommentId))) {
                result2 = phrase;
            } else {
                result2 = null;
            }

            if (!forceReload) {
                result = result2;
            } else {
                // With forceReload set, a phrase in an optional-collapse, optional-no-collapse or
                // time-bound group passes only if currentPhrase shares that group. The primary
                // collapse fields are checked before the secondary ones.
                result = null;
                if (phrase.collapseMode != null && (phrase.collapseMode.equals("optional-collapse") || phrase.collapseMode.equals("optional-no-collapse"))) {
                    if (currentPhrase != null && AppUtils.nullSafeEquals(currentPhrase.collapseGroup, phrase.collapseGroup)) {
                        result = result2;
                    }
                } else if (phrase.secondaryCollapseMode != null && (phrase.secondaryCollapseMode.equals("optional-collapse") || phrase.secondaryCollapseMode.equals("optional-no-collapse"))) {
                    if (currentPhrase != null && AppUtils.nullSafeEquals(currentPhrase.secondaryCollapseGroup, phrase.secondaryCollapseGroup)) {
                        result = result2;
                    }
                } else if (phrase.collapseMode != null && phrase.collapseMode.equals("time-bound")) {
                    if (currentPhrase != null && AppUtils.nullSafeEquals(currentPhrase.collapseGroup, phrase.collapseGroup)) {
                        result = result2;
                    }
                } else if (phrase.secondaryCollapseMode != null && phrase.secondaryCollapseMode.equals("time-bound")) {
                    if (currentPhrase != null && AppUtils.nullSafeEquals(currentPhrase.secondaryCollapseGroup, phrase.secondaryCollapseGroup)) {
                        result = result2;
                    }
                } else {
                    result = result2;
                }
            }
        } else {
            result = null;
        }

        if (result != null) {
            // In forceReload mode the final selection is done through the web view's JS interface
            // rather than directly.
            if (forceReload) {
                contentView2.getJSInterface().callTestPhraseForQuickScroll(result, newIndex, retry);
            } else {
                selectPhraseAt(newIndex);
            }
        } else {
            // Skip phrases that can't be shown and keep scrolling in the same direction
            quickScrollTo(newIndex, retry);
        }
    }

    public ArrayList getBookmarks() {
        return bookmarks3;
    }

    public ArrayList getVilnaEntries() {
        return allPhrases;
    }

    public PopUpHTMLView getHtmlPopUp() {
        return htmlPopUp;
    }
}
