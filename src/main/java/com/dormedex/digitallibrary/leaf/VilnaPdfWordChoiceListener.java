/*
 * Opens a highlight pop-up for the row picked in the choice dialog. It uses type H,
 * substitutePhrase false, and the texts and bounds stored in the menu listener, then dismisses the
 * dialog.
 */
package com.dormedex.digitallibrary.leaf;

import android.content.DialogInterface;

import app.model2.BookmarkRecord;

class VilnaPdfWordChoiceListener implements android.content.DialogInterface.OnClickListener {
    final VilnaPdfMenuListener menuListener;

    VilnaPdfWordChoiceListener(VilnaPdfMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog's row position indexes the same highlights list the adapter shows.
        BookmarkRecord record = (BookmarkRecord) menuListener.highlights.get(which);
        menuListener.pdfView.reader.showPopUpNearView(menuListener.pdfView.reader.bnhPopUp, "H", false, menuListener.firstText, menuListener.secondText, menuListener.thirdText, menuListener.fourthText, menuListener.fifthText, menuListener.sixthText, menuListener.seventhText, "words", record, "O", menuListener.left, menuListener.top, menuListener.right, menuListener.bottom, menuListener.pdfView);
        dialog.dismiss();
    }
}
