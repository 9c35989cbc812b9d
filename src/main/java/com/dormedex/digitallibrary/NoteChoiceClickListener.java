/*
 * Handles a pick in the highlight-choice dialog by opening phrase info in "H" mode for the
 * highlight at the chosen index, using the menu listener's phrase context, and then dismisses the
 * dialog.
 */
package com.dormedex.digitallibrary;

import android.content.DialogInterface;

import app.model2.BookmarkRecord;

class NoteChoiceClickListener implements DialogInterface.OnClickListener {
    final NoteMenuClickListener menuListener;

    NoteChoiceClickListener(NoteMenuClickListener noteMenuClickListener) {
        this.menuListener = noteMenuClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.menuListener.outer.showPhraseInfo(this.menuListener.webView, "H", this.menuListener.bookId, this.menuListener.section, this.menuListener.chapter, this.menuListener.phraseId, this.menuListener.title, this.menuListener.subtitle, (BookmarkRecord) this.menuListener.highlights.get(i), this.menuListener.anchorId);
        dialogInterface.dismiss();
    }
}
