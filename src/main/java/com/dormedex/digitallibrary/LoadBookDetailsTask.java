/*
 * Loads, off the main thread, what the splash overlay shows for a book, then applies it to the
 * activity's views. The background step resolves the SKU and sorts the volume by type. It then
 * either fetches and decodes a cover image or builds title lines, sponsor lines and dedication
 * page ids, and leaves all of it in fields. showBookDetails, run on result, reads those fields to
 * choose the logo, font, texts and dedication buttons, and it can schedule the overlay to hide.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import app.data.ContentHelper;

import app.data.LibraryDataStore;

import app.style.WebApi;

import app.ui.PriorityAsyncTask;

import java.io.File;
import java.util.Locale;

class LoadBookDetailsTask extends PriorityAsyncTask<Void, Void, Void> {
    /**
     * May be null; in that case the SKU comes from the page row.
     */
    final String initialSku;
    final String pageId;
    final boolean scheduleHide;
    final MainActivity activity;
    /**
     * True only when text details were built from a volume row. It selects the language logos
     * instead of the default one.
     */
    private boolean hasDetails;
    private String hebrewTitle;
    private String titleLine;
    private String subtitleLine;
    private String secondSubtitleLine;
    private boolean hasSubtitles;
    private boolean isHebrew;
    private boolean isFrench;
    private boolean isThreePart;
    private boolean isEpub;
    private boolean isDramebex;
    private boolean isTehillim;
    private boolean isTanach;
    private boolean isReference;
    private boolean isMishnah;
    /**
     * Set from the Yerushalmi check and used to choose the Yerushalmi logo variants.
     */
    private boolean hasSponsor;
    private boolean isLandscape;
    private Bitmap coverBitmap;
    /**
     * Page ids of the two dedication PDFs, or null. They decide whether the prev and next buttons
     * are shown, and the click listeners read them when tapped.
     */
    String talDedicationPdf;
    String volumeDedicationPdf;

    LoadBookDetailsTask(MainActivity activity, String sku, String pageId, boolean scheduleHide) {
        this.activity = activity;
        this.initialSku = sku;
        this.pageId = pageId;
        this.scheduleHide = scheduleHide;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The caller's SKU takes priority; the page row's SKU is used only when that SKU is null.
        String sku = initialSku;
        ContentValues page = LibraryDataStore.getPageById(activity, pageId);
        if (sku == null && page != null) {
            sku = page.getAsString("sku");
        }
        String volumeType = LibraryDataStore.getVolumeType(activity, sku);
        ContentValues volume = LibraryDataStore.getVolumeById(activity, sku);
        // Because nullSafeEquals is used, a null volume type leaves all seven type flags false.
        isThreePart = AppUtils.nullSafeEquals(volumeType, "3part");
        isEpub = AppUtils.nullSafeEquals(volumeType, "epub");
        isDramebex = AppUtils.nullSafeEquals(volumeType, "dramebex");
        isTehillim = AppUtils.nullSafeEquals(volumeType, "tehillim");
        isTanach = AppUtils.nullSafeEquals(volumeType, "tanach");
        isReference = AppUtils.nullSafeEquals(volumeType, "reference");
        isMishnah = AppUtils.nullSafeEquals(volumeType, "mishnah");
        // Text fields start empty. The cover path never fills them, so the text views get blank
        // strings for typed volumes.
        hebrewTitle = "";
        titleLine = "";
        subtitleLine = "";
        secondSubtitleLine = "";
        hasSubtitles = false;
        this.isLandscape = activity.orientation == 2;
        coverBitmap = null;
        // Any of the seven types takes the cover-image path with no text details. An untyped
        // volume that has a row takes the text path. With neither, only the default logo is shown.
        if (isThreePart || isEpub || isDramebex || isTehillim || isTanach || isReference || isMishnah) {
            hasDetails = false;
            String coverLocalFilename;
            String coverDateModified;
            if (isEpub) {
                // An EPUB has a single cover. Other types use a portrait or landscape PNG, each
                // with its own date field; for example, SKU abc in landscape gives
                // abc_cover_landscape.png.
                coverLocalFilename = "Cover." + sku + ".jpg";
                coverDateModified = LibraryDataStore.getVolumeField(activity, sku, "cover_epub_date_modified");
            } else {
                coverLocalFilename = sku + "_cover_" + (this.isLandscape ? "landscape" : "portrait") + ".png";
                if (this.isLandscape) {
                    coverDateModified = LibraryDataStore.getVolumeField(activity, sku, "cover_landscape_date_modified");
                } else {
                    coverDateModified = LibraryDataStore.getVolumeField(activity, sku, "cover_portrait_date_modified");
                }
            }
            // Fetch the cover again when it is missing locally or out of date
            LibraryDataStore.FileRecord record = LibraryDataStore.loadFileRecord(activity, coverLocalFilename, false, false, false, false);
            // A null stored date also forces a download, so a cover with no recorded date is
            // fetched on every run.
            if (record == null || coverDateModified == null || !AppUtils.nullSafeEquals(coverDateModified, record.fileRow.getAsString("date_modified"))) {
                WebApi.downloadFile(activity, coverLocalFilename, true, false);
            }
            // The file is exported and decoded whether or not a download ran. A null file leaves
            // coverBitmap null, which falls through to the default logo.
            File coverFile = LibraryDataStore.exportFileToDisk(activity, coverLocalFilename, true, false);
            if (coverFile != null) {
                coverBitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
            } else {
                coverBitmap = null;
            }
        } else if (volume != null) {
            isHebrew = AppUtils.nullSafeEquals(volume.getAsString("volume_language"), "hebrew");
            isFrench = AppUtils.nullSafeEquals(volume.getAsString("volume_language"), "french");
            hasSponsor = LibraryDataStore.isYerushalmiVolume(activity, volume.getAsString("id"));
            hasDetails = true;
            String tractate = volume.getAsString("tractate_name");
            String volumeLabel = volume.getAsString("tractate_volume");
            String plainVolume = ContentHelper.toPlainText(volumeLabel);
            String plainTractate = ContentHelper.toPlainText(tractate);
            String sponsorLong = volume.getAsString("tractate_sponsor_long");
            // The Hebrew heading puts a fixed Hebrew prefix before the plain tractate name. It
            // stays empty if there is no plain name.
            if (plainTractate != null) {
                hebrewTitle = "\u05de\u05e1\u05db\u05ea " + plainTractate;
            }
            if (isHebrew) {
                titleLine = plainVolume;
            } else {
                titleLine = "TRACTATE " + tractate.toUpperCase(Locale.US);
                if (volumeLabel != null && volumeLabel.length() > 0) {
                    titleLine += " - " + volumeLabel.toUpperCase(Locale.US);
                }
                // For this combined tractate, the TRACTATE prefix is removed and only the names
                // and the volume are kept.
                if (tractate.toLowerCase().equals("me'ilah/kinnim/tamid/middos")) {
                    titleLine = titleLine.replace("TRACTATE ", "");
                }
            }
            if (sponsorLong != null && sponsorLong.length() > 0) {
                // The sponsor text is split on <br>. Its first two non-empty parts become the
                // subtitle lines and set hasSubtitles, and any later parts are ignored.
                String[] sponsorLines = sponsorLong.split("<br>");
                if (sponsorLines.length > 0) {
                    if (sponsorLines[0] != null && sponsorLines[0].length() > 0) {
                        subtitleLine = sponsorLines[0].trim();
                        hasSubtitles = true;
                    }
                    if (sponsorLines.length > 1) {
                        if (sponsorLines[1] != null && sponsorLines[1].length() > 0) {
                            secondSubtitleLine = sponsorLines[1].trim();
                            hasSubtitles = true;
                        }
                    }
                    // Dedication ids are looked up only when there is sponsor text, and the volume
                    // id serves as the SKU in the lookup.
                    talDedicationPdf = LibraryDataStore.getPageIdByFilenameAndSku(activity, "tal-bav-eng-ishas-dedication.pdf", volume.getAsString("id"));
                    volumeDedicationPdf = LibraryDataStore.getPageIdByFilenameAndSku(activity, volume.getAsString("id") + "-volume-dedication.pdf", volume.getAsString("id"));
                }
            }
        }

        return null;
    }

    @Override
    protected void onResult(Void unused) {
        showBookDetails(unused);
    }

    /**
     * A decoded cover takes precedence over everything else. Next come the language logos when
     * text details exist, and otherwise the default logo.
     */
    protected void showBookDetails(Void unused) {
        if (coverBitmap != null) {
            activity.logoImage.setImageBitmap(coverBitmap);
        } else if (hasDetails) {
            // French is tested before Hebrew. Only the Hebrew and English branches have Yerushalmi
            // logo variants.
            if (isFrench) {
                activity.subtitleView.setTypeface(activity.getCachedTypeface("SimeonAS.otf"));
                if (isLandscape) {
                    activity.logoImage.setImageResource(R.drawable.logo_landscape_french);
                } else {
                    activity.logoImage.setImageResource(R.drawable.logo_portrait_french);
                }
            } else if (isHebrew) {
                activity.subtitleView.setTypeface(activity.getCachedTypeface("MFRinat.otf"));
                if (hasSponsor) {
                    if (isLandscape) {
                        activity.logoImage.setImageResource(R.drawable.logo_landscape_hebrew_yerushalmi);
                    } else {
                        activity.logoImage.setImageResource(R.drawable.logo_portrait_hebrew_yerushalmi);
                    }
                } else if (isLandscape) {
                    activity.logoImage.setImageResource(R.drawable.logo_landscape_hebrew);
                } else {
                    activity.logoImage.setImageResource(R.drawable.logo_portrait_hebrew);
                }
            } else {
                activity.subtitleView.setTypeface(activity.getCachedTypeface("SimeonAS.otf"));
                if (hasSponsor) {
                    if (isLandscape) {
                        activity.logoImage.setImageResource(R.drawable.logo_landscape_english_yerushalmi);
                    } else {
                        activity.logoImage.setImageResource(R.drawable.logo_portrait_english_yerushalmi);
                    }
                } else if (isLandscape) {
                    activity.logoImage.setImageResource(R.drawable.logo_landscape_english);
                } else {
                    activity.logoImage.setImageResource(R.drawable.logo_portrait_english);
                }
            }
        } else {
            activity.logoImage.setImageResource(R.drawable.logo_default);
        }
        // The splash and the overlay are made fully visible and loading is turned off before the
        // texts are filled in.
        activity.splashFrame.setVisibility(View.VISIBLE);
        activity.overlayContainer.setAlpha(1);
        activity.overlayContainer.setVisibility(View.VISIBLE);

        activity.setLoading(false, -1, "");

        // Each button gets a listener only when its page id was found. Otherwise it is hidden and
        // the listener stored on the activity is cleared, so an earlier book's dedication is not
        // kept.
        if (talDedicationPdf != null) {
            activity.prevButton.setVisibility(View.VISIBLE);
            activity.prevClickListener = new OpenTalDedicationClickListener(this);
            activity.prevButton.setOnClickListener(activity.prevClickListener);
        } else {
            activity.prevButton.setVisibility(View.GONE);
            activity.prevClickListener = null;
            activity.prevButton.setOnClickListener(null);
        }
        if (volumeDedicationPdf != null) {
            activity.nextButton.setVisibility(View.VISIBLE);
            activity.nextClickListener = new OpenVolumeDedicationClickListener(this);
            activity.nextButton.setOnClickListener(activity.nextClickListener);
        } else {
            activity.nextButton.setVisibility(View.GONE);
            activity.nextClickListener = null;
            activity.nextButton.setOnClickListener(null);
        }
        activity.titleView.setText(hebrewTitle);
        activity.subtitleView.setText(titleLine);

        // INVISIBLE, rather than GONE, keeps the detail area's space in the layout.
        if (hasSubtitles) {
            activity.detailView.setVisibility(View.VISIBLE);
        } else {
            activity.detailView.setVisibility(View.INVISIBLE);
        }
        activity.footerView.setText(subtitleLine);
        activity.footerExtraView.setText(secondSubtitleLine);

        if (scheduleHide) {
            activity.scheduleOverlayHide();
        }
    }
}
