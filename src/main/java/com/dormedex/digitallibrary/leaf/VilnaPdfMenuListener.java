/*
 * Handles a choice from the PDF selection pop-up menu. The menu group and item id decide a pop-up
 * type (B, N or H), optionally a stored record, and whether substitutePhrase is set. A single
 * showPopUpNearView call then opens that pop-up at the selection rectangle with the seven stored
 * texts. Share, copy, open-phrase and hide items act on the view directly instead. When there are
 * several highlights, a choice dialog built from VilnaPdfWordAdapter and
 * VilnaPdfWordChoiceListener delays the pop-up until the user picks one.
 */
package com.dormedex.digitallibrary.leaf;

import android.app.AlertDialog;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dormedex.digitallibrary.R;

import java.util.ArrayList;

import app.model2.BookmarkRecord;
import app.model2.PopUpStyle;

class VilnaPdfMenuListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * These fields are fixed at construction and are also read by the highlight dialog's adapter
     * and click listener.
     */
    final VilnaPdfView pdfView;
    final ArrayList highlights;
    final ArrayList notes;
    final ArrayList bookmarks;
    final String firstText;
    final String secondText;
    final String thirdText;
    final String fourthText;
    final String fifthText;
    final String sixthText;
    final String seventhText;
    final float right;
    final float bottom;
    final float left;
    final float top;

    VilnaPdfMenuListener(VilnaPdfView pdfView, ArrayList bookmarks, ArrayList notes, ArrayList highlights, String firstText, String secondText, String thirdText, String fourthText, String fifthText, String sixthText, String seventhText, float left, float top, float right, float bottom) {
        this.pdfView = pdfView;
        this.bookmarks = bookmarks;
        this.notes = notes;
        this.highlights = highlights;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
        this.fifthText = fifthText;
        this.sixthText = sixthText;
        this.seventhText = seventhText;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String type = null;
        BookmarkRecord record = null;
        boolean substitutePhrase = false;
        // In groups 2 and 3, the item id is used as an index into the bookmarks or notes list, so
        // it must be less than that list's size.
        if (item.getGroupId() == 2) {
            record = (BookmarkRecord) bookmarks.get(item.getItemId());
            type = "B";
        } else if (item.getGroupId() == 3) {
            record = (BookmarkRecord) notes.get(item.getItemId());
            type = "N";
        } else {
            switch (item.getItemId()) {
                case 6:
                    // Cases 5 to 7 set substitutePhrase and pass no record, so the pop-up receives
                    // a null record.
                    substitutePhrase = true;
                    type = "N";
                    break;
                case 5:
                    substitutePhrase = true;
                    type = "H";
                    break;
                case 7:
                    substitutePhrase = true;
                    type = "B";
                    break;
                case 3:
                    type = "N";
                    // Cases 3 and 4 take the first entry, so the notes or bookmarks list must not
                    // be empty.
                    record = (BookmarkRecord) notes.get(0);
                    break;
                case 2:
                    // With exactly one highlight, its pop-up opens directly. Otherwise type stays
                    // null here and the dialog's click listener opens the pop-up. An empty list
                    // gives a dialog with no rows.
                    if (highlights.size() == 1) {
                        type = "H";
                        record = (BookmarkRecord) highlights.get(0);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(pdfView.mainActivity);
                        builder.setTitle(pdfView.mainActivity.getString(R.string.alert_title_choose_highlight));
                        builder.setSingleChoiceItems(new VilnaPdfWordAdapter(this), 0, new VilnaPdfWordChoiceListener(this));
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    break;
                case 4:
                    type = "B";
                    record = (BookmarkRecord) bookmarks.get(0);
                    break;
                // Cases 8 to 11 act on the view and return true at once, so no pop-up is shown.
                case 11:
                    pdfView.shareSelectionText();
                    return true;
                case 10:
                    pdfView.copySelectedText();
                    return true;
                case 9:
                    pdfView.copySelectedBooks();
                    return true;
                case 8:
                    pdfView.shareSelection();
                    return true;
                case 1:
                    // The first selected phrase's id is looked up and opened, and then the
                    // selection handles are hidden.
                    pdfView.reader.openPhrase(pdfView.reader.findPhrase(((PopUpStyle) pdfView.selectedPhrases.get(0)).phraseId));
                    pdfView.hideHandles();
                    break;
                // Case 99 falls through to default, which leaves type null.
                case 99:
                    pdfView.hideHandles();
                default:
                    break;
            }
        }
        if (type != null) {
            pdfView.reader.showPopUpNearView(pdfView.reader.bnhPopUp, type, substitutePhrase, firstText, secondText, thirdText, fourthText, fifthText, sixthText, seventhText, "words", record, "O", left, top, right, bottom, pdfView);
        }
        // Every path except the direct view actions returns false.
        return false;
    }
}
