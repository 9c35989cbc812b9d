package com.dormedex.digitallibrary;
import R.AppUtils;
import android.view.View;
import android.widget.ImageView;
import androidx.viewpager.widget.ViewPager;
import app.data.AppState;
import widget.HtmlPanelView;
import app.highlight.PopUpView;
import app.model2.Phrase;
import com.dormedex.digitallibrary.leaf.VilnaPdfView;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.DraggableLinearLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import java.util.ArrayList;

/**
 * Reader screen that holds the main content view, the translation and footnote panels and the
 * pop-ups, and applies preference changes to them while it is open.
 */
public class ReaderFragment extends com.dormedex.digitallibrary.AppFragment2 {
    public boolean inPreview;
    public PopUpView contentView2;
    public boolean hasMultiplePhrases;
    public ArrayList allPhrases;
    PopUpBNHView bnhPopUp3;
    public HtmlPanelView translationWebView;
    public HtmlPanelView footnoteWebView;
    public PopUpHTMLView htmlPopUp;
    PopUpHTMLView htmlPopUp2;
    public boolean forceReload;
    public boolean compactZoom;
    public boolean footnoteMode;
    public boolean autoOpen;
    public boolean hasCommentary;
    public Phrase currentPhrase;
    String currentTitle;
    private String contentId;
    private SmoothProgressBar progressBar;
    private ViewPager pager;
    private AutoImageButton imageButton;
    private boolean hasPagerButtons;
    private AutoImageButton imageNavDown;
    private DraggableLinearLayout draggablePanel;
    private boolean isRightToLeft;
    private ArrayList leftItems;
    private ImageView coverImage;
    private PopUpHTMLView secondaryPopUp;
    private boolean isLoading;
    private boolean colorCodingEnabled;

    // Applies a changed preference to the open reader, reloading it where the change needs that.
    public void applyPreference(String str, Object newValue, boolean changed) {
        // The value is cast to Boolean, so this key must always carry a boolean. The navigation
        // flag is worked out from the new value, not from the stored one.
        if (str.equals(mainActivity.getString(2131887336))) {
            this.draggablePanel.n(AppState.getQuickScrollPos(), false, this.shouldShowNavigation((Boolean) newValue));
        } else if (!inPreview && str.equals(mainActivity.getString(2131887153))) {
            // Zoom values arrive as strings and are parsed with Integer.valueOf, so a non-numeric
            // string throws NumberFormatException. htmlPopUp and secondaryPopUp are used with no
            // null check and must already exist in this mode. htmlPopUp2 is optional.
            htmlPopUp.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
            secondaryPopUp.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
            if (htmlPopUp2 != null) htmlPopUp2.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
        } else if (!inPreview && str.equals(mainActivity.getString(2131887154))) {
            htmlPopUp.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
            secondaryPopUp.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
            if (htmlPopUp2 != null) htmlPopUp2.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
        } else if (!inPreview && str.equals(mainActivity.getString(2131887155))) {
            // This zoom applies to the content view only when there is no commentary. With
            // commentary, the other zoom key below drives the content view.
            if (contentView2 != null && !hasCommentary) {
                contentView2.setTextZoom(Integer.valueOf((String) newValue));
            }
        } else if (!inPreview && str.equals(mainActivity.getString(2131887157))) {
            // With commentary, the content view takes the new zoom. Otherwise, only the
            // translation panel's zoom is at stake.
            int zoom = Integer.valueOf((String) newValue);
            int storedZoom = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887157);
            if (contentView2 != null && hasCommentary) {
                contentView2.setTextZoom(Integer.valueOf((String) newValue));
            } else if (compactZoom || (zoom < 200 || storedZoom >= 200) && (storedZoom < 200 || zoom >= 200)) {
                if (translationWebView != null) {
                    translationWebView.setTextZoom(zoom);
                }
            } else {
                // Rebuilds the fragment with the same arguments, so the layout is recreated for
                // the zoom range on the other side of 200.
                navigateTo(ReaderFragment.class, getArguments());
            }
        } else if (!inPreview && str.equals(mainActivity.getString(2131887158))) {
            int zoom = Integer.valueOf((String) newValue);
            int storedZoom = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887158);
            // Same 200-boundary rule for the footnote panel. Crossing it without compactZoom
            // reloads the fragment, and any other change only sets the footnote panel's zoom.
            if (!compactZoom && ((zoom >= 200 && storedZoom < 200) || (storedZoom >= 200 && zoom < 200))) {
                navigateTo(ReaderFragment.class, getArguments());
            } else if (footnoteWebView != null) {
                footnoteWebView.setTextZoom(zoom);
            }
        } else if (inPreview && str.equals(mainActivity.getString(2131887313))) {
            htmlPopUp.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
            secondaryPopUp.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
            if (htmlPopUp2 != null) htmlPopUp2.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
        } else if (inPreview && str.equals(mainActivity.getString(2131887314))) {
            htmlPopUp.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
            secondaryPopUp.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
            if (htmlPopUp2 != null) htmlPopUp2.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
        } else if (inPreview && str.equals(mainActivity.getString(2131887317))) {
            int zoom = Integer.valueOf((String) newValue);
            int storedZoom = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887317);
            if (contentView2 != null && hasCommentary) {
                contentView2.setTextZoom(Integer.valueOf((String) newValue));
            } else if (compactZoom || (zoom < 200 || storedZoom >= 200) && (storedZoom < 200 || zoom >= 200)) {
                if (translationWebView != null) {
                    translationWebView.setTextZoom(zoom);
                }
            } else {
                navigateTo(ReaderFragment.class, getArguments());
            }
        } else if (inPreview && str.equals(mainActivity.getString(2131887318))) {
            int zoom = Integer.valueOf((String) newValue).intValue();
            int storedZoom = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887318);
            if (!compactZoom && ((zoom >= 200 && storedZoom < 200) || (storedZoom >= 200 && zoom < 200))) {
                navigateTo(ReaderFragment.class, getArguments());
            } else if (footnoteWebView != null) {
                footnoteWebView.setTextZoom(zoom);
            }
        } else if (str.equals(mainActivity.getString(2131886792))) {
            // The pager buttons are only touched when the fragment has them and every view
            // involved exists.
            if (hasPagerButtons && imageNavDown != null && imageButton != null && pager != null) {
                // When shown, only one button is visible at a time: imageButton on the first page
                // and imageNavDown on every later page.
                if (!(Boolean) newValue) {
                    imageNavDown.setVisibility(View.GONE);
                    imageButton.setVisibility(View.GONE);
                } else if (pager.getCurrentItem() == 0) {
                    imageNavDown.setVisibility(View.GONE);
                    imageButton.setVisibility(View.VISIBLE);
                } else {
                    imageNavDown.setVisibility(View.VISIBLE);
                    imageButton.setVisibility(View.GONE);
                }
            }
        } else if (str.equals(mainActivity.getString(2131887343))) {
            // Only a VilnaPdfView takes a selection rectangle. Passing nulls clears it, and
            // passing the word list and phrases draws it.
            if (contentView2 instanceof VilnaPdfView) {
                if (!(Boolean) newValue) {
                    ((VilnaPdfView) contentView2).setTalmudSelectionRect(null, null, isRightToLeft);
                } else {
                    ((VilnaPdfView) contentView2).setTalmudSelectionRect(getEnglishSeparatedWords(), allPhrases, isRightToLeft);
                }
            }
        } else if (!str.equals(mainActivity.getString(2131887307))
                && !str.equals(mainActivity.getString(2131887308))
                && !str.equals(mainActivity.getString(2131887309))) {
            // Any key in this list forces a full rebuild of the fragment. Some keys count only in
            // one mode (inPreview or not) or only without compactZoom.
            boolean reloadAll = str.equals(mainActivity.getString(2131887199))
                    || (!inPreview && str.equals(mainActivity.getString(2131887331)))
                    || str.equals(mainActivity.getString(2131887334))
                    || str.equals(mainActivity.getString(2131887310))
                    || str.equals(mainActivity.getString(2131887337))
                    || str.equals(mainActivity.getString(2131887338))
                    || str.equals(mainActivity.getString(2131887348))
                    || str.equals(mainActivity.getString(2131887166))
                    || str.equals(mainActivity.getString(2131887160))
                    || str.equals(mainActivity.getString(2131887346))
                    || str.equals(mainActivity.getString(2131887347))
                    || str.equals(mainActivity.getString(2131887335))
                    || str.equals(mainActivity.getString(2131887339))
                    || str.equals(mainActivity.getString(2131887341))
                    || str.equals(mainActivity.getString(2131887340))
                    || (str.equals(mainActivity.getString(2131887342)) && !compactZoom)
                    || str.equals(mainActivity.getString(2131887333))
                    || str.equals(mainActivity.getString(2131887191))
                    || str.equals(mainActivity.getString(2131887193))
                    || str.equals(mainActivity.getString(2131887192))
                    || str.equals(mainActivity.getString(2131887194))
                    || str.equals("pref_optionalPrayers")
                    || str.equals(mainActivity.getString(2131887324))
                    || str.equals(mainActivity.getString(2131887320))
                    || str.equals(mainActivity.getString(2131887323))
                    || str.equals(mainActivity.getString(2131887029))
                    || str.equals(mainActivity.getString(2131887328))
                    || str.equals("pref_misheberach")
                    || str.equals("pref_publicMisheberach")
                    || str.equals("pref_publicMisheberachAmt")
                    || str.equals(mainActivity.getString(2131887167))
                    || str.equals(mainActivity.getString(2131887312))
                    || str.equals(mainActivity.getString(2131886934))
                    || str.equals(mainActivity.getString(2131887327))
                    || str.equals(mainActivity.getString(2131887326))
                    || str.equals(mainActivity.getString(2131887322))
                    || str.equals("pref_tachanunTishrei")
                    || str.equals(mainActivity.getString(2131887319))
                    || str.equals(mainActivity.getString(2131887349))
                    || str.equals(mainActivity.getString(2131886961))
                    || str.equals("pref_inIsrael")
                    || str.equals("pref_inJerusalem")
                    || str.equals(mainActivity.getString(2131887310))
                    || str.equals(mainActivity.getString(2131887159))
                    || str.equals(mainActivity.getString(2131886960))
                    || str.equals(mainActivity.getString(2131886899))
                    || str.equals(mainActivity.getString(2131886900))
                    || str.equals(mainActivity.getString(2131886923))
                    || str.equals(mainActivity.getString(2131887311))
                    || (inPreview && str.equals(mainActivity.getString(2131887315)));
            // reloadPopUp makes a showing external-reference pop-up go back. reshowPopUp also
            // closes and reopens the phrase pop-up.
            boolean reloadPopUp = false;
            boolean reshowPopUp = false;

            // Every key in PopUpHTMLView.sectionVisibilityIds changes which sections a pop-up
            // shows, so open pop-ups must refresh.
            for (int refXId : PopUpHTMLView.sectionVisibilityIds) {
                if (str.equals(mainActivity.getString(refXId))) {
                    reloadPopUp = true;
                    reshowPopUp = true;
                }
            }

            // Color-code keys matter only while color coding is enabled. Otherwise they cause no
            // view update here.
            boolean recodePanopto = colorCodingEnabled
                    && (str.equals(mainActivity.getString(2131886943))
                    || str.equals(mainActivity.getString(2131886940))
                    || str.equals(mainActivity.getString(2131886933))
                    || str.equals(mainActivity.getString(2131886937))
                    || str.equals(mainActivity.getString(2131886939))
                    || str.equals(mainActivity.getString(2131886942))
                    || str.equals(mainActivity.getString(2131886941))
                    || str.equals(mainActivity.getString(2131886935))
                    || str.equals(mainActivity.getString(2131886936)));

            boolean recolorHighlights =
                    str.equals(mainActivity.getString(2131887168))
                            || str.equals(mainActivity.getString(2131887176))
                            || str.equals(mainActivity.getString(2131887174))
                            || str.equals(mainActivity.getString(2131887182))
                            || str.equals(mainActivity.getString(2131887170))
                            || str.equals(mainActivity.getString(2131887178))
                            || str.equals(mainActivity.getString(2131887169))
                            || str.equals(mainActivity.getString(2131887177))
                            || str.equals(mainActivity.getString(2131887173))
                            || str.equals(mainActivity.getString(2131887181))
                            || str.equals(mainActivity.getString(2131887175))
                            || str.equals(mainActivity.getString(2131887183))
                            || str.equals(mainActivity.getString(2131887172))
                            || str.equals(mainActivity.getString(2131887180));

            boolean reloadFromCodes =
                    str.equals(mainActivity.getString(2131887305))
                            || str.equals(mainActivity.getString(2131887325))
                            || str.equals(mainActivity.getString(2131887299))
                            || str.equals(mainActivity.getString(2131887300))
                            || str.equals(mainActivity.getString(2131887301))
                            || str.equals(mainActivity.getString(2131887302))
                            || str.equals(mainActivity.getString(2131887303))
                            || str.equals(mainActivity.getString(2131887306))
                            || str.equals(mainActivity.getString(2131887351))
                            || str.equals(mainActivity.getString(2131887321));

            // Keys in the second group force a full reload unless the key is also a highlight
            // color, in which case the lighter repaint path below is taken instead.
            if (!recolorHighlights && reloadFromCodes) {
                reloadAll = true;
            }

            // Footnote mode has its own set of keys that require a reload or a pop-up refresh.
            if (footnoteMode) {
                if (str.equals(mainActivity.getString(2131886899))
                        || str.equals(mainActivity.getString(2131886900))
                        || str.equals(mainActivity.getString(2131886866))) {
                    reloadAll = true;
                }
                // A key outside this exclusion list can only refresh the pop-ups. A key inside it
                // sets changed, which rebuilds the main view further down unless a stronger path
                // wins.
                if (!str.equals(mainActivity.getString(2131886893)) && !str.equals(mainActivity.getString(2131886892))
                        && !str.equals(mainActivity.getString(2131886897)) && !str.equals(mainActivity.getString(2131886911))
                        && !str.equals(mainActivity.getString(2131886910)) && !str.equals(mainActivity.getString(2131886919))
                        && !str.equals(mainActivity.getString(2131886920)) && !str.equals(mainActivity.getString(2131886918))
                        && !str.equals(mainActivity.getString(2131886924)) && !str.equals(mainActivity.getString(2131886922))
                        && !str.equals(mainActivity.getString(2131886921)) && !str.equals(mainActivity.getString(2131886923))
                        && !str.equals(mainActivity.getString(2131886922)) && !str.equals(mainActivity.getString(2131886899))
                        && !str.equals(mainActivity.getString(2131886900)) && !str.equals(mainActivity.getString(2131886854))
                        && !str.equals(mainActivity.getString(2131886853)) && !str.equals(mainActivity.getString(2131886857))
                        && !str.equals(mainActivity.getString(2131886855)) && !str.equals(mainActivity.getString(2131886856))
                        && !str.equals(mainActivity.getString(2131886850)) && !str.equals(mainActivity.getString(2131886849))
                        && !str.equals(mainActivity.getString(2131886852)) && !str.equals(mainActivity.getString(2131886908))
                        && !str.equals(mainActivity.getString(2131886851)) && !str.equals(mainActivity.getString(2131887310))
                        && !str.equals(mainActivity.getString(2131886903)) && !str.equals(mainActivity.getString(2131886862))
                        && !str.equals(mainActivity.getString(2131886863)) && !str.equals(mainActivity.getString(2131886864))
                        && !str.equals(mainActivity.getString(2131886859)) && !str.equals(mainActivity.getString(2131886858))
                        && !str.equals(mainActivity.getString(2131886861)) && !str.equals(mainActivity.getString(2131886860))
                        && !str.equals(mainActivity.getString(2131886865)) && !str.equals(mainActivity.getString(2131886866))
                        && !str.equals(mainActivity.getString(2131886871)) && !str.equals(mainActivity.getString(2131886872))
                        && !str.equals(mainActivity.getString(2131886873)) && !str.equals(mainActivity.getString(2131886868))
                        && !str.equals(mainActivity.getString(2131886867)) && !str.equals(mainActivity.getString(2131886870))
                        && !str.equals(mainActivity.getString(2131886869)) && !str.equals(mainActivity.getString(2131886884))
                        && !str.equals(mainActivity.getString(2131886883)) && !str.equals(mainActivity.getString(2131886963))
                        && !str.equals(mainActivity.getString(2131886846)) && !str.equals(mainActivity.getString(2131886847))
                        && !str.equals(mainActivity.getString(2131886929)) && !str.equals(mainActivity.getString(2131886930))
                        && !str.equals(mainActivity.getString(2131886895)) && !str.equals(mainActivity.getString(2131886898))
                        && !str.equals(mainActivity.getString(2131886896)) && !str.equals(mainActivity.getString(2131886931))
                        && !str.equals(mainActivity.getString(2131886848)) && !str.equals(mainActivity.getString(2131886926))
                        && !str.equals(mainActivity.getString(2131886927)) && !str.equals(mainActivity.getString(2131886928))) {
                    if (str.equals(mainActivity.getString(2131886907))
                            || str.equals(mainActivity.getString(2131886882))
                            || str.equals(mainActivity.getString(2131886878))
                            || str.equals(mainActivity.getString(2131886881))
                            || str.equals(mainActivity.getString(2131886876))
                            || str.equals(mainActivity.getString(2131886879))
                            || str.equals(mainActivity.getString(2131886880))
                            || str.equals(mainActivity.getString(2131886875))
                            || str.equals(mainActivity.getString(2131886874))
                            || str.equals(mainActivity.getString(2131886877))) {
                        reloadPopUp = true;
                        reshowPopUp = true;
                    }
                } else {
                    // This overrides the caller's flag, so excluded keys always lead at least to
                    // the main view being rebuilt.
                    changed = true;
                }
                int[] reloadIds = {
                        2131886854,
                        2131886853,
                        2131886857,
                        2131886855,
                        2131886856,
                        2131886850,
                        2131886849,
                        2131886852
                };
                // Scans the eight ids above. The first match sets reloadAll and stops, and a key
                // matching none leaves reloadAll unchanged.
                int index = 0;
                while (true) {
                    if (index >= 8) {
                        break;
                    } else if (AppUtils.nullSafeEquals(mainActivity.getString(reloadIds[index]), str)) {
                        reloadAll = true;
                        break;
                    } else {
                        index++;
                    }
                }
            }
            // Besides pop-up section keys, one more key closes and reopens the phrase pop-up.
            boolean shouldClosePopup = str.equals(mainActivity.getString(2131886987)) || reshowPopUp;
            // The paths are tried in a fixed priority: full reload, then color coding, then
            // highlight repaint, then main view rebuild, and only then the pop-up refresh. Each
            // key gets at most one of these.
            if (reloadAll) {
                navigateTo(ReaderFragment.class, getArguments());
            } else if (recodePanopto) {
                // getView() is null once the view is gone, and the update is then skipped. post
                // defers the work to the UI thread after the current event finishes.
                View layout1 = getView();
                if (layout1 != null) {
                    layout1.post(new Runnable() {
                        public void run() {
                            // The color-code mode is read again from AppState when the runnable
                            // runs, not when the key changed.
                            contentView2.setColorCodingMode(AppState.getColorCodeMode());
                            setupWebViews();
                        }
                    });
                }
            } else if (recolorHighlights) {
                View layout2 = getView();
                if (layout2 != null) {
                    layout2.post(new Runnable() {
                        public void run() {
                            ((View) contentView2).invalidate();
                            setupWebViews();
                        }
                    });
                }
            } else if (changed) {
                View layout1 = getView();
                if (layout1 != null) {
                    layout1.post(new Runnable() {
                        public void run() {
                            // The progress bar is shown before the main view is rebuilt, because
                            // instantiateVilnaView may take noticeable time.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.b();
                            }
                            instantiateVilnaView();
                            setupWebViews();
                        }
                    });
                }
            } else {
                // This is reached only when no reload or rebuild path applies, so only pop-up
                // state needs updating.
                if (reloadPopUp) {
                    // Only a showing pop-up in external-reference mode goes back. Each of the
                    // three pop-ups is checked on its own, and a null or hidden one is left alone.
                    if (htmlPopUp != null && htmlPopUp.isShown() && htmlPopUp.isExtRef) {
                        htmlPopUp.goBack();
                    }
                    if (secondaryPopUp != null && secondaryPopUp.isShown() && secondaryPopUp.isExtRef) {
                        secondaryPopUp.goBack();
                    }
                    if (htmlPopUp2 != null && htmlPopUp2.isShown() && htmlPopUp2.isExtRef) {
                        htmlPopUp2.goBack();
                    }
                }
                if (shouldClosePopup) {
                    // A non-external phrase pop-up is hidden and shown again for currentPhrase, so
                    // it renders with the new setting. Nothing happens when there is no current
                    // phrase.
                    if (htmlPopUp != null && htmlPopUp.isShown() && !htmlPopUp.isExtRef && currentPhrase != null) {
                        htmlPopUp.hide2();
                        showPopup(currentPhrase, false);
                    }
                }
            }
        } else {
            // For the three keys excluded earlier, only the highlights are reapplied, deferred to
            // the UI thread. This is skipped if the view is gone.
            View layout = getView();
            if (layout != null) {
                layout.post(new Runnable() {
                    public void run() {
                        applyHighlights(null);
                    }
                });
            }
        }
    }
}
