package com.dormedex.digitallibrary;

import R.AppUtils;
import android.content.ContentValues;
import android.text.TextUtils;
import android.widget.ImageView;

import hebrew.calendar.DafYomiCalculator;
import hebrew.calendar.HebrewCalendarDate;
import app.data.AppState;
import app.data.ContentHelper;
import app.data.IosLocalizer;
import app.data.LibraryDataStore;
import app.highlight.PopUpView;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ReaderFragment extends AppFragment2 {
    String currentTitle;
    private String[] lineParts;
    private boolean isFigureView;
    private boolean isRightToLeft;
    private ArrayList footnotes;
    private ArrayList bibleLetters;
    public ArrayList searchResults;
    private String contentId;
    public boolean is3Part;
    private String commentaryId;
    private String bookId;
    public boolean forceReload;
    public boolean autoSelect;
    public boolean isBookletVolume;
    public boolean showTranslation;
    public boolean showConcordantTranslation;
    public boolean footnoteMode;
    public PopUpView popUpView;
    private ImageView imageView;
    public boolean autoAdvance;

    // Builds the dedication line shown for the current volume and the file that goes with it.
    private class DedicationInfo {
        String dedicationLine;
        boolean isAvailableFlag;
        boolean isDedicatedByFlag;
        boolean isDedicationFlag;
        boolean hasResolvedText;
        String resolvedText;

        /**
         * Exactly one flag is expected to be set. The file lookup follows the order available,
         * dedicated-by, invitation. hasResolvedText is false when no flag is set or the lookup
         * returns null.
         */
        private void resolveText() {
            this.resolvedText = null;
            if (this.isAvailableFlag) {
                this.resolvedText = LibraryDataStore.getDigitalDedicationFilename(ReaderFragment.this.mainActivity, AppState.getCurrentSku());
            } else if (this.isDedicatedByFlag) {
                this.resolvedText = LibraryDataStore.getVolumeDedicationFilename(ReaderFragment.this.mainActivity, AppState.getCurrentSku());
            } else if (this.isDedicationFlag) {
                this.resolvedText = LibraryDataStore.getInvitationFilename(ReaderFragment.this.mainActivity, AppState.getCurrentSku());
            }
            this.hasResolvedText = this.resolvedText != null;
        }

        /**
         * Returns null when commentaryId is empty. Otherwise only the text before the first "<br>"
         * is used, and the flags are reset before matching.
         */
        DedicationInfo parseDedicationText() {
            if (!TextUtils.isEmpty(ReaderFragment.this.commentaryId)) {
                String[] tokens = ReaderFragment.this.commentaryId.split("<br>");
                if (tokens.length > 0) {
                    this.dedicationLine = tokens[0].trim();
                    this.isAvailableFlag = true;
                    this.isDedicatedByFlag = false;
                    this.isDedicationFlag = false;
                    // The stored placeholder text is swapped for a tappable prompt and routes to
                    // the invitation file instead of the digital dedication file.
                    if (AppUtils.nullSafeEquals(this.dedicationLine, "Dedication of This Volume is Available")) {
                        this.isDedicationFlag = true;
                        this.isDedicatedByFlag = false;
                        this.isAvailableFlag = false;
                        this.dedicationLine = "Dedication of this Volume is Available - tap for details";
                    }
                    resolveText();
                    return this;
                }
            }
            return null;
        }

        /**
         * Sets dedicated-by mode first; the placeholder check near the end may switch it to
         * invitation mode.
         */
        DedicationInfo parseDedicatedBy() {
            this.isAvailableFlag = false;
            this.isDedicatedByFlag = true;
            this.isDedicationFlag = false;
            String dedicatedBy = IosLocalizer.translateText(ReaderFragment.this.mainActivity, "Volume Dedicated by");
            String tractateSponsor;

            // Any of these reader flags makes the first line of contentId the dedication line as
            // is, with no "Volume Dedicated by" prefix.
            if (ReaderFragment.this.is3Part || ReaderFragment.this.forceReload || ReaderFragment.this.isBookletVolume || ReaderFragment.this.showTranslation || ReaderFragment.this.footnoteMode || ReaderFragment.this.showConcordantTranslation || ReaderFragment.this.autoAdvance) {
                if (!TextUtils.isEmpty(ReaderFragment.this.contentId)) {
                    String[] tokens = ReaderFragment.this.contentId.split("<br>");
                    if (tokens.length > 0) {
                        this.dedicationLine = tokens[0].trim();
                    }
                }
            } else if (AppState.getCurrentSku() != null && !AppState.getCurrentSku().equals("CDTE")) {

                if (!TextUtils.isEmpty(ReaderFragment.this.contentId)) {
                    String[] tokens = ReaderFragment.this.contentId.split("<br>");
                    if (tokens.length > 0) {
                        tractateSponsor = tokens[0].trim();
                        // For Hebrew-only sponsor text the prefix is switched to its Hebrew form
                        // so the line stays in one language.
                        if (ContentHelper.isEmptyText(tractateSponsor)) {
                            dedicatedBy = IosLocalizer.translateHebrew("Volume Dedicated by");
                        }
                        if (!TextUtils.isEmpty(tractateSponsor)) {
                            this.dedicationLine = String.format("%s %s", dedicatedBy, tractateSponsor);
                        }
                    }
                }
            } else {
                // Uses the sponsor of the tractate of today's daf
                DafYomiCalculator calculator = new DafYomiCalculator();
                calculator.setCalendar(new HebrewCalendarDate());
                calculator.setYerushalmi(LibraryDataStore.isYerushalmiVolume(ReaderFragment.this.mainActivity, AppState.getCurrentSku()));
                String dafYomi = calculator.getDafYomi();
                String[] dyParts = dafYomi.split(" ");
                String tractateHebrew = null;
                // Only a 2- or 3-token daf string yields a tractate; with 3 tokens the first two
                // form a two-word tractate name and the last is the page number. Any other count
                // leaves tractateHebrew null and no dedication line is set.
                if (AppUtils.lengthOf(dyParts) == 3) {
                    tractateHebrew = String.format("%s %s", dyParts[0], dyParts[1]);
                } else if (AppUtils.lengthOf(dyParts) == 2) {
                    tractateHebrew = dyParts[0];
                }
                if (tractateHebrew != null) {
                    String tractateEnglish = calculator.getEnglishTractateName(tractateHebrew);
                    String bookLetter = calculator.isYerushalmi() ? "yer" : "bav"; // Bavli/Yerushalmi
                    // The page number is always the last token. Integer.valueOf throws
                    // NumberFormatException if that token is not plain digits.
                    int daf = Integer.valueOf(dyParts[dyParts.length - 1]).intValue();
                    NumberFormat formatter = NumberFormat.getNumberInstance();
                    formatter.setMinimumIntegerDigits(3);

                    // Builds a page filename such as "tal-bav-<tractate>-eng-002a" for daf 2. The
                    // number is zero-padded to three digits and always uses side "a".
                    String filename = String.format("tal-%s-eng-%s-%s%s", new Object[]{bookLetter, tractateEnglish, formatter.format(daf), "a"});
                    String pageId = LibraryDataStore.getPageIdByFilename(ReaderFragment.this.mainActivity, filename);
                    ContentValues pageRow = LibraryDataStore.getPageById(ReaderFragment.this.mainActivity, pageId);
                    String sku = pageRow != null ? pageRow.getAsString("sku") : null;
                    // Falls back to the "CDTE" content row when the page or its sku cannot be
                    // found.
                    ContentValues contentRow = LibraryDataStore.getContentById(ReaderFragment.this.mainActivity, sku != null ? sku : "CDTE");
                    if (contentRow != null) {
                        tractateSponsor = contentRow.getAsString("tractate_sponsor_long");
                        if (!TextUtils.isEmpty(tractateSponsor)) {
                            String[] tokens = tractateSponsor.split("<br>");
                            if (AppUtils.lengthOf(tokens) > 0) {
                                String sponsor = tokens[0].trim();
                                if (!TextUtils.isEmpty(sponsor)) {
                                    if (ContentHelper.isEmptyText(sponsor)) {
                                        dedicatedBy = IosLocalizer.translateHebrew("Volume Dedicated by");
                                    }
                                    this.dedicationLine = String.format("%s %s", dedicatedBy, sponsor);
                                }
                            }
                        }
                    }
                }
            }
            // Returns null when no branch produced a line, so callers must treat null as "no
            // dedication to show".
            if (this.dedicationLine == null) {
                return null;
            }
            // Both the bare placeholder and the placeholder behind the "Volume Dedicated by"
            // prefix count as "available". The prefixed form matches only the untranslated prefix,
            // so a localized prefix is not recognized here.
            if (AppUtils.nullSafeEquals(this.dedicationLine, String.format("%s %s", "Volume Dedicated by", "Dedication of This Volume is Available")) || AppUtils.nullSafeEquals(this.dedicationLine, "Dedication of This Volume is Available")) {
                this.isDedicationFlag = true;
                this.isDedicatedByFlag = false;
                this.isAvailableFlag = false;
                this.dedicationLine = "Dedication of this Volume is Available - tap for details";
            }
            resolveText();
            return this;
        }
    }
}
