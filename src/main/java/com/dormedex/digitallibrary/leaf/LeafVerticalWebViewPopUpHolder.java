/*
 * Positions an HTML pop-up over a vertically scrolling reader web view. It computes the pop-up's
 * top, height, left and width in pixels and hands them to a position listener. Pop-up callbacks
 * drive it: onPageStarted does horizontal placement and onPageLoaded does vertical placement. For
 * a phrase-anchored pop-up, each of these only asks the page script for the phrase's geometry, and
 * the layout finishes in layoutHorizontalPopUp or layoutVerticalPopUp using the pop-up and
 * listener stored in fields. canPlaceAbove picks the side, and computeAdjustedTop turns a content
 * offset into a view offset, flinging the page when the pop-up would leave the view.
 */
package com.dormedex.digitallibrary.leaf;

import R.AppUtils;
import R.AlertHelper;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import com.dormedex.digitallibrary.AbstractPopUpView;
import com.dormedex.digitallibrary.PopUpHTMLView;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.R;

import app.data.AppState;

import java.util.HashMap;

public abstract class LeafVerticalWebViewPopUpHolder extends LeafVerticalWebView implements AbstractPopUpView.PopUpHost {

    private final String logTag = "LeafPagingWebViewPopUpHolder";

    /**
     * Pop-up and listener saved by the latest placement call; the layout callbacks return without
     * doing anything while either is null.
     */
    private AbstractPopUpView.PositionListener popUpCallback;
    private PopUpHTMLView popUpHtmlView;
    /**
     * When set, computeAdjustedTop no longer flings the page. Every non-phrase vertical
     * computation sets it, and only onPageStarted clears it, so one such placement per started
     * pop-up may scroll.
     */
    private boolean suppressScroll;
    /**
     * Set through onStateChanged. In canPlaceAbove forceAbove wins over forceBelow, and forceBelow
     * also feeds isDualColumn.
     */
    private boolean forceAbove;
    private boolean forceBelow;
    private View pageTitleLayout;


    public LeafVerticalWebViewPopUpHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeafVerticalWebViewPopUpHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Stores the pop-up and listener and asks the page script for the phrase's top and height; no
     * layout happens here, and layoutVerticalPopUp is what reads the stored fields when given a
     * top and height.
     */
    private void placeByPhraseY(String phraseID, PopUpHTMLView popUpHtmlView, AbstractPopUpView.PositionListener positionListener) {
        String phraseY = "phraseY('" + escapeForScript(phraseID) + "')";
        String phraseHeight = "phraseHeight('" + escapeForScript(phraseID) + "')";
        this.popUpHtmlView = popUpHtmlView;
        this.popUpCallback = positionListener;

        getJSInterface().callPopUpHeight(phraseY, phraseHeight);
    }

    /**
     * Vertical placement without a phrase: the height is the rendered content plus paddings, top
     * bar, extra height and vertical padding, clamped to the frame. Without a "y" parameter the
     * top stays 0, the side stays above and no scroll adjustment is made.
     */
    private void placeByY(PopUpHTMLView popUpHtmlView, AbstractPopUpView.PositionListener positionListener) {
        this.popUpHtmlView = popUpHtmlView;
        this.popUpCallback = positionListener;

        int topPadding = popUpHtmlView.getVerticalPadding();
        int frameHeight = this.popUpHtmlView.getFrameHeight();

        HashMap<String, String> popUpParams = popUpHtmlView.getParams();

        boolean yAbsolute = false;
        int top = 0;
        // A "y" parameter is parsed as a float in dp, truncated to an int and converted to pixels;
        // only with it is the side checked and the top adjusted.
        if (popUpHtmlView.getParams().get("y") != null) {
            top = AppUtils.dpToPx((int) Float.valueOf(popUpParams.get("y")).floatValue(), mainActivity);
            yAbsolute = true;
        }

        int popUpTopBarHeight = popUpHtmlView.getTopBarHeight();
        int extraHeight = popUpHtmlView.getExtraHeight();

        int htmlHeight = popUpHtmlView.getWebView().getRealContentHeight() + popUpHtmlView.getPaddingBottom() + popUpHtmlView.getPaddingTop() + popUpTopBarHeight + extraHeight + topPadding + 0;

        //before we finish, see if we need to scale down the height to our max allowed
        int bottomPadding = (int) (((double) getSettings().getTextZoom() / 100) * 20);

        // Defaults to above; below is chosen only when a "y" was given and canPlaceAbove refuses,
        // with a phrase height of 0.
        boolean placeAbove = true;
        if (yAbsolute) {
            if (canPlaceAbove(top, 0, frameHeight, htmlHeight) == false) {
                placeAbove = false;
            }
        }

        // Leaves room for the zoom-scaled padding: frame 1000, text zoom 150 (padding 30) and
        // content 1200 give a height of 970.
        htmlHeight = Math.min(frameHeight - bottomPadding, htmlHeight);

        if (htmlHeight > frameHeight) {
            htmlHeight = frameHeight;
        }

        // With placeAbove false the pop-up is laid out ending at the anchor (see
        // computeAdjustedTop), so its height is capped at top; top 300 with height 500 gives 300.
        if (placeAbove == false && (top - htmlHeight) < 0) {
            htmlHeight = top;
        }

        int adjustedTop = top;
        if (yAbsolute) {
            adjustedTop = computeAdjustedTop(top, htmlHeight, bottomPadding, frameHeight, false, placeAbove);
        }

        // An optional android_app_offset is added last; the compound assignment converts the sum
        // back to int, dropping any fraction.
        if (popUpHtmlView.getParams().containsKey("android_app_offset")) {
            adjustedTop += Float.valueOf(popUpHtmlView.getParams().get("android_app_offset")).floatValue();
        }

        // Reports only top, height and side; vertical placement never reports a left or width.
        positionListener.onPositionSettled(adjustedTop, htmlHeight, placeAbove);
    }

    /**
     * used for placing the popUp.
     */
    private void placeByPhraseX(String phraseID, PopUpHTMLView popUpHtmlView, AbstractPopUpView.PositionListener positionListener) {
        // These strings are script expressions evaluated in the page; the phrase id is escaped
        // for use inside a single-quoted string literal.
        String phraseY = "phraseY('" + escapeForScript(phraseID) + "')";
        String phraseHeight = "phraseHeight('" + escapeForScript(phraseID) + "')";
        String phraseX = "phraseX('" + escapeForScript(phraseID) + "')";
        String phraseWidth = "phraseWidth('" + escapeForScript(phraseID) + "')";
        this.popUpHtmlView = popUpHtmlView;
        this.popUpCallback = positionListener;

        // The pop-up and listener are stored even without a script interface, so nothing is
        // reported then, but a later layout callback still finds them.
        if (getJSInterface() == null) {
            return;
        }

        // Requests the phrase's x, width, y and height; layoutHorizontalPopUp takes those four
        // values and completes the placement from the stored fields.
        getJSInterface().callPopUpWidth(phraseX, phraseWidth, phraseY, phraseHeight);
    }

    /**
     * Horizontal placement without a phrase: the top is found as in placeByY but with the content
     * height at the pop-up's text zoom. computeAdjustedTop is called as a phrase, so this call
     * does not switch off later scrolling.
     */
    private void placeByX(PopUpHTMLView popUpHtmlView, AbstractPopUpView.PositionListener positionListener) {
        this.popUpHtmlView = popUpHtmlView;
        this.popUpCallback = positionListener;

        int sidePadding = popUpHtmlView.getSidePadding();
        int webViewWidth = this.popUpHtmlView.getInitialFrame().getWidth();
        int frameHeight = this.popUpHtmlView.getFrameHeight();

        HashMap<String, String> popUpParams = popUpHtmlView.getParams();
        int top = 0;
        boolean yAbsolute = false;
        if (popUpHtmlView.getParams().get("y") != null) {
            top = AppUtils.dpToPx((int) Float.valueOf(popUpHtmlView.getParams().get("y")).floatValue(), getContext());
            yAbsolute = true;
        }

        int htmlHeight = popUpHtmlView.getContentHeight(popUpHtmlView.getWebView().getSettings().getTextZoom());

        boolean placeAbove = true;
        if (yAbsolute) {
            if (canPlaceAbove(top, 0, frameHeight, htmlHeight) == false) {
                placeAbove = false;
            }
        }

        // Zoom-scaled spacing: 20 px at 100% text zoom, 30 px at 150%; used only when a "y" was
        // given.
        int bottomPadding = (int) (((double) getSettings().getTextZoom() / 100) * 20);

        int adjustedTop = top;
        if (yAbsolute) {
            adjustedTop = computeAdjustedTop(top, htmlHeight, bottomPadding, frameHeight, true, placeAbove);
        }

        int popUpWidth;
        int adjustedLeft;

        // Dual column gives the pop-up half the usable width, never below the global minimum;
        // width 1200 with side padding 40 gives 560.
        if (isDualColumn()) {
            popUpWidth = (webViewWidth - sidePadding * 2) / 2;
            if (popUpWidth < popUpHtmlView.getGlobalMinimumWidth()) {
                popUpWidth = popUpHtmlView.getGlobalMinimumWidth();
            }
            // Without an "x" the pop-up is centred: 1200 / 2 - 560 / 2 = 320.
            if (popUpHtmlView.getParams().get("x") == null) {
                adjustedLeft = webViewWidth / 2 - popUpWidth / 2;
            } else {
                // The "x" in dp becomes the pop-up's centre, shifted by the horizontal scroll,
                // then clamped to sidePadding .. sidePadding + popUpWidth; a centre at 1100 px
                // gives 820, clamped to 600.
                int popLeft = (int) Double.valueOf(popUpParams.get("x")).doubleValue();
                adjustedLeft = AppUtils.dpToPx(popLeft, getContext()) - popUpWidth / 2 - getScrollX();
                if (adjustedLeft < sidePadding) {
                    adjustedLeft = sidePadding;
                } else if (adjustedLeft > sidePadding + popUpWidth) {
                    adjustedLeft = sidePadding + popUpWidth;
                }
            }
        } else {
            // Single column: full usable width starting at the side padding.
            popUpWidth = webViewWidth - sidePadding * 2;
            if (popUpWidth < popUpHtmlView.getGlobalMinimumWidth()) {
                popUpWidth = popUpHtmlView.getGlobalMinimumWidth();
            }
            adjustedLeft = sidePadding;
        }

        // Adds the view's on-screen left so the listener gets a screen x.
        adjustedLeft = adjustedLeft + getConvertLeft();

        if (popUpHtmlView.getParams().containsKey("android_app_offset")) {
            adjustedTop += Float.valueOf(popUpHtmlView.getParams().get("android_app_offset")).floatValue();
        }

        positionListener.onPositionChanged(adjustedLeft, adjustedTop, popUpWidth, placeAbove);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again. Null passes through, and concatenation then writes the text null into the
     * script.
     */
    private static String escapeForScript(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * True on tablets. In landscape it is true when the main fragment layout is not 3; with layout
     * 3 it is true only if isDramebexOrTehillim is true and forceBelow is set.
     */
    private boolean isDualColumn() {
        return AlertHelper.isTablet(mainActivity) || (mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE && (AppState.getMainFragmentLayout() != 3 || AppState.isDramebexOrTehillim(mainActivity) && forceBelow == true));
    }

    /**
     * in case the whole webView is sliding over, make sure you track this and start your popUp further to the right.
     */
    private int getConvertLeft() {
        int[] screenLocation = new int[2];
        getLocationOnScreen(screenLocation);

        return screenLocation[0];
    }

    @Override
    public void flingTo(int x, int y) {
        // Clamps negative targets to 0, so upward corrections from computeAdjustedTop never target
        // a scroll above the page start.
        if (y < 0) {
            y = 0;
        }
        super.flingTo(x, y);
    }

    /**
     * Adds a visible page title's height and subtracts the current scroll to turn a content top
     * into a view top. If the result leaves the view or frame, the page is flung by the overflow
     * and the top is pinned to that edge, unless scrolling is suppressed. Each fling target is the
     * current scroll plus the overflow.
     */
    public int computeAdjustedTop(int top, int htmlHeight, int bottomPadding, int frameHeight, boolean phrase, boolean placeAbove) {
        int adjustedTop = top;

        if (pageTitleLayout != null && pageTitleLayout.isShown()) {
            adjustedTop += pageTitleLayout.getHeight();
        }

        // Above case: the pop-up starts bottomPadding below the anchor, and at most one of the
        // three checks applies. With top 900, scroll 0, padding 30 and view height 800 the top is
        // 930; 930 + 30 > 800, so the page flings by 160 and the top becomes 770.
        if (placeAbove) {

            adjustedTop = adjustedTop - getScrollY();
            adjustedTop += bottomPadding;

            if (adjustedTop < bottomPadding) {
                int newY = adjustedTop - bottomPadding;
                int currentY = getScrollY();
                if (suppressScroll == false) {
                    flingTo(0, currentY + newY);
                    adjustedTop = bottomPadding;
                }
            } else if (( adjustedTop + bottomPadding) > getHeight()) {
                int newY = (adjustedTop + bottomPadding) - getHeight();
                int currentY = getScrollY();
                if (suppressScroll == false) {
                    flingTo(0, currentY + newY);
                    adjustedTop = getHeight() - bottomPadding;
                }
            } else if ((adjustedTop + htmlHeight) > frameHeight) {
                int newY = (adjustedTop + htmlHeight) - frameHeight;
                int currentY = getScrollY();
                if (suppressScroll == false) {
                    flingTo(0, currentY + newY);
                    adjustedTop = frameHeight - htmlHeight;
                }
            }
        } else {
            // Other case: the pop-up ends at the anchor. Both checks may run, first pulling a
            // negative top to 0, then lifting bottom plus padding back inside the frame.
            adjustedTop = adjustedTop - getScrollY() - htmlHeight;
            if (adjustedTop < 0 && suppressScroll == false) {
                int currentY = getScrollY();
                flingTo(0, currentY + adjustedTop);
                adjustedTop = 0;
            }
            if (suppressScroll == false && (adjustedTop + htmlHeight + bottomPadding) > frameHeight) {
                int newY = (adjustedTop + htmlHeight + bottomPadding) - frameHeight;
                int currentY = getScrollY();
                flingTo(0, currentY + newY);
                adjustedTop = frameHeight - htmlHeight - bottomPadding;
            }
        }
        // Checked after the adjustments, so the call that sets the flag may still scroll once
        // itself.
        if (phrase == false) {
            suppressScroll = true;
        }

        return adjustedTop;
    }

    /**
     * Finishes a phrase-anchored vertical placement from the script's phrase top and height in dp.
     * The phrase height serves as the spacing in place of the zoom padding, and the height is
     * capped at the frame minus the phrase height.
     */
    public void layoutVerticalPopUp(int jsTop, int jsHeight) {

        // Returns silently until a placement has stored a pop-up and listener, or when no reader
        // controller is set.
        if (popUpCallback == null || readerController == null || this.popUpHtmlView == null) {
            return;
        }

        int bottomPadding = this.popUpHtmlView.getVerticalPadding();
        int frameHeight = this.popUpHtmlView.getFrameHeight();

        int extraHeight = this.popUpHtmlView.getTopBarHeight() + this.popUpHtmlView.getExtraHeight();

        int top = AppUtils.dpToPx(jsTop, mainActivity);
        int phraseHeight = AppUtils.dpToPx(jsHeight, mainActivity);

        int htmlHeight = this.popUpHtmlView.getWebView().getRealContentHeight() + this.popUpHtmlView.getWebView().getPaddingBottom() + this.popUpHtmlView.getWebView().getPaddingTop() + extraHeight + bottomPadding;

        // Passing the phrase height lets the side decision count the phrase's own extent.
        boolean placeAbove = canPlaceAbove(top, phraseHeight, frameHeight, htmlHeight);

        htmlHeight = Math.min(frameHeight - phraseHeight, htmlHeight);

        if (htmlHeight > frameHeight) {
            htmlHeight = frameHeight;
        }

        int minimumHeight = frameHeight / 2;
        if (htmlHeight < minimumHeight) {
            htmlHeight = Math.min(minimumHeight, htmlHeight);
        }

        if (placeAbove == false && (top - htmlHeight) < 0) {
            htmlHeight = top;
        }

        int adjustedTop = computeAdjustedTop(top, htmlHeight, phraseHeight, frameHeight, false, placeAbove);
        this.popUpCallback.onPositionSettled(adjustedTop, htmlHeight, placeAbove);
    }

    /**
     * Finishes a phrase-anchored horizontal placement from the script's x, width, top and height
     * in dp. In dual column the margins follow the phrase's position and are then shrunk toward
     * sidePadding to reach the minimum width; otherwise both margins are sidePadding.
     */
    public void layoutHorizontalPopUp(int x, int width, int jsTop, int jsHeight) {

        if (popUpCallback == null || readerController == null || this.popUpHtmlView == null) {
            return;
        }

        int minimumWidth = this.popUpHtmlView.getGlobalMinimumWidth();
        int sidePadding = this.popUpHtmlView.getSidePadding();
        int globalWidth = this.popUpHtmlView.getInitialFrame().getWidth();
        int webViewWidth = this.popUpHtmlView.getInitialFrame().getWidth();
        int frameHeight = this.popUpHtmlView.getFrameHeight();

        x = AppUtils.dpToPx(x, mainActivity);
        width = AppUtils.dpToPx(width, mainActivity);

        // A zero phrase width falls back to the full frame width, which in dual column makes the
        // right margin sidePadding.
        width = width != 0 ? width : webViewWidth;
        int left = sidePadding;
        int right = sidePadding;
        int popUpWidth;
        int adjustedLeft;

        if (isDualColumn()) {
            left = Math.max(sidePadding, x);
            right = Math.max(sidePadding, globalWidth - width - x);
        }

        popUpWidth = globalWidth - left - right;

        // Takes half the shortfall from the smaller margin, then the remainder from the other.
        // With width 1000, minimum 600, side padding 40 and margins 300 and 400 (width 300), left
        // drops to 150, then right to 250, giving 600.
        if (popUpWidth < minimumWidth) {
            int extraWidthNeeded = minimumWidth - popUpWidth;
            if (left < right) {
                left = Math.max(sidePadding, left - extraWidthNeeded / 2);
                right = Math.max(sidePadding, right - (minimumWidth - (globalWidth - left - right)));
            } else {
                right = Math.max(sidePadding, right - extraWidthNeeded / 2);
                left = Math.max(sidePadding, left - (minimumWidth - (globalWidth - left - right)));
            }
        }

        popUpWidth = globalWidth - left - right;
        // Margins stop at sidePadding, so if the minimum is still unmet the width is simply raised
        // to it.
        if (popUpWidth < minimumWidth) {
            popUpWidth = minimumWidth;
        }

        adjustedLeft = left;

        int top = AppUtils.dpToPx(jsTop, mainActivity);
        int phraseHeight = AppUtils.dpToPx(jsHeight, mainActivity);

        int htmlHeight = this.popUpHtmlView.getContentHeight(this.popUpHtmlView.getWebView().getSettings().getTextZoom());

        // Passes the frame height, as the other callers do.
        boolean placeAbove = canPlaceAbove(top, phraseHeight, frameHeight, htmlHeight);

        htmlHeight = Math.min(frameHeight - phraseHeight, htmlHeight);

        if (htmlHeight > frameHeight) {
            htmlHeight = frameHeight;
        }

        int minimumHeight = frameHeight / 2;
        if (htmlHeight < minimumHeight) {
            htmlHeight = Math.min(minimumHeight, htmlHeight);
        }

        if (placeAbove == false && (top - htmlHeight) < 0) {
            htmlHeight = top;
        }

        // Called as a phrase, so it does not set scroll suppression.
        int adjustedTop = computeAdjustedTop(top, htmlHeight, phraseHeight, frameHeight, true, placeAbove);

        adjustedLeft = adjustedLeft + getConvertLeft();
        this.popUpCallback.onPositionChanged(adjustedLeft, adjustedTop, popUpWidth, placeAbove);
    }

    /**
     * Checks in a fixed order. A forced flag decides first. Next, below is chosen when the pop-up
     * would pass the page's real content height and there is more room above the anchor. Above is
     * chosen when it would cross the top and there is more room below. Otherwise, the popup
     * position preference decides, and its default value means above. With top 700, phrase 20 and
     * frame 1000, 700 > 280 counts as more room above.
     */
    public boolean canPlaceAbove(int top, int phraseHeight, int frameHeight, int htmlHeight) {

        boolean placeAbove = true;


        if (forceAbove == true) {
            placeAbove = true;
        } else if (forceBelow == true) {
            placeAbove = false;
        } else if (top + phraseHeight + htmlHeight > getRealContentHeight() && top > (frameHeight - phraseHeight - top)) {
            placeAbove = false;
        } else if (top - htmlHeight < 0 && top < (frameHeight - phraseHeight - top)) {
            placeAbove = true;
        } else {
            String positionPref = PreferenceUtils.getPrefString(mainActivity, R.string.popup_position_key);
            if (positionPref.equals(mainActivity.getString(R.string.popup_position_default))) {
                placeAbove = true;
            } else {
                placeAbove = false;
            }
        }

        return placeAbove;
    }

    /**
     * Page loaded: clears the touch flag and does the vertical placement, through the script when
     * an anchor phrase exists.
     */
    @Override
    public void onPageLoaded(PopUpHTMLView popUpHTMLView, AbstractPopUpView.PositionListener positionListener) {
        touchActive = false;

        if (popUpHTMLView.getPhraseToAnchor() != null) {
            placeByPhraseY(popUpHTMLView.getPhraseToAnchor().text, popUpHTMLView, positionListener);
        } else {
            placeByY(popUpHTMLView, positionListener);
        }
    }

    /**
     * Page started: clears the touch flag and scroll suppression for the new pop-up, then does the
     * horizontal placement.
     */
    @Override
    public void onPageStarted(PopUpHTMLView popUpHTMLView, AbstractPopUpView.PositionListener positionListener) {
        touchActive = false;
        suppressScroll = false;

        if (popUpHTMLView.getPhraseToAnchor() != null) {
            placeByPhraseX(popUpHTMLView.getPhraseToAnchor().text, popUpHTMLView, positionListener);
        } else {
            placeByX(popUpHTMLView, positionListener);
        }
    }

    @Override
    public void onStateChanged(boolean forceAbove, boolean forceBelow) {
        this.forceAbove = forceAbove;
        this.forceBelow = forceBelow;
    }

    /**
     * While this view is shown, its height is added to every top in computeAdjustedTop.
     */
    @Override
    public void setPageTitleLayout(View titleLayout) {
        pageTitleLayout = titleLayout;
    }


}
