/*
 * Dispatches clicks from a phrase's popup menu. Items in group 2 or 3 pick a specific bookmark or
 * note, using the item id as the list index. All other items are routed by item id to open a
 * highlight, note or bookmark through showPhraseInfo, follow a link, open an opener page, go to a
 * page, copy or share text, or briefly highlight the current section. The constructor captures the
 * phrase context and the three record lists. NoteChoiceAdapter and NoteChoiceClickListener read
 * these when more than one highlight must be chosen from.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.Toast;

import app.data.ContentHelper;
import app.highlight.PopUpView;
import app.model2.BookmarkRecord;

import java.util.ArrayList;

class NoteMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    final ReaderFragment outer;
    final String anchorId;
    final String bookId;
    /**
     * Bookmarks for the phrase, indexed by item id in group 2 or by 0 for item 4.
     */
    final ArrayList bookmarks;
    final String chapter;
    final String citation;
    /**
     * Highlights for the phrase, also read by the choice dialog's adapter and click handler.
     */
    final ArrayList highlights;
    /**
     * Notes for the phrase, indexed by item id in group 3 or by 0 for item 3.
     */
    final ArrayList notes;
    /**
     * Page passed to goToPage together with phraseId for item 11.
     */
    final int pageNumber;
    final String phraseId;
    final String section;
    final String subtitle;
    final String title;
    final WebView webView;

    NoteMenuClickListener(ReaderFragment readerFragment, WebView webView, String str, String str2, String str3, String str4, String str5, String str6, ArrayList arrayList, String str7, ArrayList arrayList2, ArrayList arrayList3, int i, String str8) {
        this.outer = readerFragment;
        this.webView = webView;
        this.bookId = str;
        this.section = str2;
        this.chapter = str3;
        this.phraseId = str4;
        this.title = str5;
        this.subtitle = str6;
        this.bookmarks = arrayList;
        this.anchorId = str7;
        this.notes = arrayList2;
        this.highlights = arrayList3;
        this.pageNumber = i;
        this.citation = str8;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The group is checked before the item id. For example, group 3 with item id 1 opens
        // notes.get(1) in "N" mode.
        switch (menuItem.getGroupId()) {
            case 2:
                this.outer.showPhraseInfo(this.webView, "B", this.bookId, this.section, this.chapter, this.phraseId, this.title, this.subtitle, (BookmarkRecord) this.bookmarks.get(menuItem.getItemId()), this.anchorId);
                break;
            case 3:
                this.outer.showPhraseInfo(this.webView, "N", this.bookId, this.section, this.chapter, this.phraseId, this.title, this.subtitle, (BookmarkRecord) this.notes.get(menuItem.getItemId()), this.anchorId);
                break;
            default:
                switch (menuItem.getItemId()) {
                    case 2:
                        // Exactly one highlight opens directly. Any other count, including zero,
                        // shows the choice dialog, which has no rows when the list is empty.
                        if (this.highlights.size() != 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this.outer.mainActivity);
                            builder.setTitle(2131888003);
                            // The first row starts checked; picking a row is handled by
                            // NoteChoiceClickListener.
                            builder.setSingleChoiceItems(new NoteChoiceAdapter(this), 0, new NoteChoiceClickListener(this));
                            builder.create().show();
                            break;
                        } else {
                            this.outer.showPhraseInfo(this.webView, "H", this.bookId, this.section, this.chapter, this.phraseId, this.title, this.subtitle, (BookmarkRecord) this.highlights.get(0), this.anchorId);
                            break;
                        }
                    case 3:
                        // Items 3 and 4 open the first note or bookmark and need that list to be
                        // non-empty, or get(0) throws.
                        this.outer.showPhraseInfo(this.webView, "N", this.bookId, this.section, this.chapter, this.phraseId, this.title, this.subtitle, (BookmarkRecord) this.notes.get(0), this.anchorId);
                        break;
                    case 4:
                        this.outer.showPhraseInfo(this.webView, "B", this.bookId, this.section, this.chapter, this.phraseId, this.title, this.subtitle, (BookmarkRecord) this.bookmarks.get(0), this.anchorId);
                        break;
                    case 5:
                        // Items 5 to 7 call showPhraseInfo with a null record, in "H", "N" and "B"
                        // mode respectively.
                        this.outer.showPhraseInfo(this.webView, "H", this.bookId, this.section, this.chapter, this.phraseId, this.title, this.subtitle, null, this.anchorId);
                        break;
                    case 6:
                        this.outer.showPhraseInfo(this.webView, "N", this.bookId, this.section, this.chapter, this.phraseId, this.title, this.subtitle, null, this.anchorId);
                        break;
                    case 7:
                        this.outer.showPhraseInfo(this.webView, "B", this.bookId, this.section, this.chapter, this.phraseId, this.title, this.subtitle, null, this.anchorId);
                        break;
                    case 8:
                        this.outer.openLinkTarget(this.phraseId);
                        break;
                    case 9:
                        // Item 9 opens opener page 1 with the phrase body and does nothing if the
                        // lookup or its body is null.
                        ContentHelper.PageRef loadPhraseTextWithFlag2 = ContentHelper.loadPhraseTextWithFlag(this.outer.mainActivity, this.phraseId, this.bookId, true);
                        if (!(loadPhraseTextWithFlag2 == null || loadPhraseTextWithFlag2.body == null)) {
                            this.outer.mainActivity.openOpenerPage(1, loadPhraseTextWithFlag2.body, false);
                            break;
                        }
                        break;
                    case 10:
                        ContentHelper.PageRef loadPhraseTextWithFlag3 = ContentHelper.loadPhraseTextWithFlag(this.outer.mainActivity, this.phraseId, this.bookId, true);
                        if (loadPhraseTextWithFlag3 != null) {
                            String str2 = loadPhraseTextWithFlag3.heading;
                            if (str2 != null) {
                                // Item 10 strips em dashes and then the body text from the
                                // heading. "Title — body" with body "body" becomes "Title  " and
                                // is opened on opener page 0.
                                String replace = str2.replace("—", "");
                                if (loadPhraseTextWithFlag3.body != null) {
                                    replace = replace.replace(loadPhraseTextWithFlag3.body, "");
                                }
                                this.outer.mainActivity.openOpenerPage(0, replace, false);
                                break;
                            }
                        }
                        break;
                    case 11:
                        this.outer.goToPage(this.pageNumber, this.phraseId);
                        break;
                    case 12:
                        ReaderFragment readerFragment = this.outer;
                        String str3 = this.phraseId;
                        // phraseId fills the first and the last two arguments. Nothing is copied
                        // when no share text is built.
                        String buildShareText = readerFragment.buildShareText(str3, this.bookId, this.citation, this.title, this.subtitle, str3, str3);
                        if (buildShareText != null) {
                            AppUtils.copyToClipboard(this.outer.mainActivity, buildShareText);
                            Toast.makeText(this.outer.mainActivity, "Copied", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        break;
                    case 13:
                        this.outer.shareText(this.phraseId, this.bookId, this.citation, this.title, this.subtitle);
                        break;
                    case 99:
                        // Temporarily highlight the current section in every open web view
                        if (this.outer.currentSection != null) {
                            if (this.outer.translationWebView != null) {
                                this.outer.translationWebView.getJSInterface().callTempHighlightPhrase(this.outer.currentSection, 0, this.outer);
                            }
                            if (this.outer.footnoteWebView != null) {
                                this.outer.footnoteWebView.getJSInterface().callTempHighlightPhrase(this.outer.currentSection, 0, this.outer);
                            }
                            PopUpView popUpView = this.outer.contentView2;
                            // The content view is highlighted only when it is actually a WebView.
                            if (popUpView != null && (popUpView instanceof WebView)) {
                                this.outer.contentView2.getJSInterface().callTempHighlightPhrase(this.outer.currentSection, 0, this.outer);
                                break;
                            }
                        }
                        break;
                }
        }
        // Returning false tells PopupMenu the click was not consumed.
        return false;
    }
}
