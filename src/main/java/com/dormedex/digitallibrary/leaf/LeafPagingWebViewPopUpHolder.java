/*
 * Places a pop-up over the paged text, acting as the pop-up's page listener: onPageStarted decides
 * left, top and width, and onPageLoaded decides top and height. Each pass looks at the pop-up's
 * anchor. A phrase id or a jQuery selector is handed to page script through the JSInterface to be
 * measured, while plain "x"/"y" parameters are turned into bounds here at once. The anchored paths
 * store the pop-up and listener first, and updatePopUpBounds and updatePopUpHeight do nothing
 * until such a store has happened. Vertical placement is shared by all paths: a point in the upper
 * half of the frame gets the pop-up below it, otherwise above it, with the height capped to the
 * room on that side.
 */
package com.dormedex.digitallibrary.leaf;

import R.AppLog;
import R.AppUtils;
import R.AlertHelper;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import com.dormedex.digitallibrary.AbstractPopUpView;
import com.dormedex.digitallibrary.PopUpHTMLView;

import app.data.AppState;

public abstract class LeafPagingWebViewPopUpHolder extends LeafPagingWebView implements AbstractPopUpView.PageListener {
	private final String logTag = "LeafPagingWebViewPopUpHolder";
	/**
	 * Listener and pop-up from the latest pass that stored them. The two update methods read them
	 * and skip their work while either is null.
	 */
	private AbstractPopUpView.PositionListener positionListener;
	private PopUpHTMLView popUpHtml;
	private boolean splitLayout;
	/**
	 * Set by onStateChanged and read by isSplitLayout in the main-layout-3 case.
	 */
	private boolean startsAtTop;
	/**
	 * Optional title bar. While it is shown, its height pushes every computed top down (see
	 * computeTopOffset).
	 */
	private View pageTitleLayout;

	public LeafPagingWebViewPopUpHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LeafPagingWebViewPopUpHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Screen x of this view's left edge. It is added to pop-up lefts so the listener gets screen
	 * coordinates.
	 */
	private int getConvertLeft() {
		final int[] location = new int[2];
		this.getLocationOnScreen(location);
		return location[0];
	}

	/**
	 * Height pass without a phrase anchor. With a selector, the element's top and height
	 * expressions are sent to the script and nothing settles here; without one, the numbers come
	 * from the "y" parameter.
	 */
	private void positionPopUpByY(PopUpHTMLView view, AbstractPopUpView.PositionListener positionListener) {
		if (view.getParams().get("selectorToAnchor") != null) {
			this.popUpHtml = view;
			this.positionListener = positionListener;
			String heightEvaluator = "$('" + view.getParams().get("selectorToAnchor") + "')";
			String topPositionEvaluator = heightEvaluator + ".offset().top";
			heightEvaluator += ".height()";
			getJSInterface().callPopUpHeight(topPositionEvaluator, heightEvaluator);
		} else {
			// Without "y" the pop-up is placed from the top, as the vertical holder places it.
			int desiredY = view.getParams().get("y") == null ? 0 : (int) Float.valueOf(view.getParams().get("y")).floatValue();
			int topBar = view.getTopBarHeight();
			int extra = view.getExtraHeight();
            int padding = view.getVerticalPadding();
			int containerHeight = view.getFrameHeight();
			// The wanted height is the pop-up's top bar, its extra space, its web view's full
			// content height, its own top and bottom padding, and the vertical padding.
			int desiredHeight = topBar + extra + view.getWebView().getRealContentHeight()
					+ view.getPaddingBottom() + view.getPaddingTop() + padding;
			desiredY = AppUtils.dpToPx(desiredY, mainActivity);
			// The gap between the point and the pop-up scales with text zoom: 100 gives 20 and 150
			// gives 30.
			int additionalY = (int) (getSettings().getTextZoom() / 100.0 * 20.0);
			boolean upperHalf = isInUpperHalf(desiredY, containerHeight, desiredHeight);
			// In the upper half the room is what lies below the point minus the gap; in the lower
			// half it is desiredY itself. Example: frame 1000, desiredY 800 and wanted height 600
			// give min(800, 600) = 600, and computeTopOffset puts the top at 800 - 600 = 200 with
			// no scroll.
			int currentHeight = upperHalf ? containerHeight - desiredY - additionalY : desiredY;
			currentHeight = Math.min(currentHeight, desiredHeight);
			if (currentHeight > containerHeight)
				currentHeight = containerHeight;
			// In the lower half the pop-up must not rise past the frame top, so the height is cut
			// to desiredY.
			if (!upperHalf && (desiredY - currentHeight < 0))
				currentHeight = desiredY;
			int nextTop = computeTopOffset(desiredY, currentHeight, additionalY,
					containerHeight, upperHalf);
			if(view.getParams().containsKey("android_app_offset")){
                // The compound += narrows the float sum back to int, dropping any fraction.
                float appOff = Float.valueOf(view.getParams().get("android_app_offset"));
                nextTop += appOff;
            }
			positionListener.onPositionSettled(nextTop, currentHeight, upperHalf);
		}
	}

	private void positionPopUpAtPhrase(String id, PopUpHTMLView view,
									   AbstractPopUpView.PositionListener positionListener) {
		this.popUpHtml = view;
		this.positionListener = positionListener;
		String heightEvaluator = "phraseY('" + id + "')";
		String topPositionEvaluator = "phraseHeight('" + id + "')";
		// The variable names are swapped, but the phraseY expression still goes first and
		// phraseHeight second, the same top-then-height order the selector path uses.
		getJSInterface().callPopUpHeight(heightEvaluator, topPositionEvaluator);
	}

	/**
	 * Width pass, run when the pop-up page starts. Anchored calls only send the element's left,
	 * width, top and height expressions. The else branch computes every bound here and reports it
	 * through onPositionChanged.
	 */
	private void positionPopUpByX(PopUpHTMLView view, AbstractPopUpView.PositionListener positionListener) {
		this.popUpHtml = view;
		this.positionListener = positionListener;
		if (view.getParams().get("selectorToAnchor") != null) {
			String selector = "$('" + view.getParams().get("selectorToAnchor") + "')";
			String topPositionEvaluator = selector + ".offset().top";
			String heightEvaluator = selector + ".height()";
			String leftPositionEvaluator = selector + ".offset().left";
			// jQuery's outerWidth(true) includes the element's margins.
			String widthEvaluator = selector + ".outerWidth(true)";
			getJSInterface().callPopUpWidth(leftPositionEvaluator, widthEvaluator, topPositionEvaluator, heightEvaluator);
		} else {
			int padding = popUpHtml.getSidePadding();
			int containerWidth = popUpHtml.getInitialFrame().getWidth();
			int containerHeight = popUpHtml.getFrameHeight();
			int rawY = 0;
			String tempY = view.getParams().get("y");
			if (tempY != null) {
				// A missing or unparsable "y" leaves rawY at 0, which puts the anchor at the very
				// top.
				try {
					rawY = (int) Float.parseFloat(tempY);
				} catch (Exception e) {
				}
			}
			// Here the height is only the pop-up's content height at its text zoom, not the sum
			// with bars and paddings that the height pass uses.
			int desiredHeight = view.getContentHeight(view.getWebView().getSettings().getTextZoom());
			int desiredY = AppUtils.dpToPx(rawY, getContext());
			int additionalY = (int) (getSettings().getTextZoom() / 100.0 * 20.0);
			boolean upperHalf = isInUpperHalf(desiredY, containerHeight, desiredHeight);
			int nextTop = computeTopOffset(desiredY, desiredHeight, additionalY,
					containerHeight, upperHalf);
			int nextLeft = 0;
			int nextWidth = 0;
			if (isSplitLayout()) {
				nextWidth = containerWidth - (padding * 2);
				if (nextWidth < view.getGlobalMinimumWidth())
					nextWidth = view.getGlobalMinimumWidth();
				if (view.getParams().get("x") == null) {
					// Without "x" the pop-up is centred in the frame. Example: frame 1000 with
					// side padding 200 gives width 600 and left 500 - 300 = 200.
					nextLeft = containerWidth / 2 - nextWidth / 2;
				} else {
					double desiredX = Double.valueOf(view.getParams().get("x")).doubleValue();
					desiredX = AppUtils.dpToPx((int) desiredX, getContext());
					desiredX -= getScrollX();
					// x is taken relative to the current scroll. A negative result has the content
					// width past one page added to it.
					if (desiredX < 0)
						desiredX = (int) (desiredX + (getRealContentWidth() - getPageWidth()));
					// The pop-up is centred on x and then moved right by one padding before the
					// clamps run.
					nextLeft = (int) (desiredX - nextWidth / 2.0f);
					nextLeft += padding;
					if (nextLeft < padding)
						nextLeft = padding;
					// Left is clamped so the popup stays between the side paddings.
					if (nextLeft > containerWidth - padding - nextWidth)
						nextLeft = containerWidth - padding - nextWidth;
				}
			} else {
				// Outside split layout the "x" parameter is ignored, and the pop-up spans the
				// frame between the side paddings.
				nextLeft = padding;
				nextWidth = containerWidth - (padding * 2);
				if (nextWidth < view.getGlobalMinimumWidth())
					nextWidth = view.getGlobalMinimumWidth();
			}
			nextLeft += getConvertLeft();
			if(view.getParams().containsKey("android_app_offset")) {
                nextTop += Float.valueOf(view.getParams().get("android_app_offset"));
            }
			positionListener.onPositionChanged(nextLeft, nextTop, nextWidth, upperHalf);
		}
	}

	/**
	 * Phrase-anchored width pass. It only sends the phrase's x, width, y and height expressions,
	 * in the left, width, top, height order that callPopUpWidth takes.
	 */
	private void positionPopUpWidthAtPhrase(String id, PopUpHTMLView view, AbstractPopUpView.PositionListener positionListener) {
		this.popUpHtml = view;
		this.positionListener = positionListener;
		String top = "phraseY('" + id + "')";
		String height = "phraseHeight('" + id + "')";
		String left = "phraseX('" + id + "')";
		String width = "phraseWidth('" + id + "')";
		getJSInterface().callPopUpWidth(left, width, top, height);
	}

	/**
	 * Tablets always split; phones only in landscape, unless main layout 3 is used, where split
	 * needs a Dramebex/Tehillim book that starts at top.
	 */
	private boolean isSplitLayout() {
		if (AlertHelper.isTablet(mainActivity))
			return true;
		return (mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE) &&
				(AppState.getMainFragmentLayout() != 3 ||
						AppState.isDramebexOrTehillim(mainActivity) && startsAtTop);
	}

	@Override
	public void onPageLoaded(PopUpHTMLView view, AbstractPopUpView.PositionListener positionListener) {
		// Clears the inherited touch flag, then takes the phrase path when the pop-up names a
		// phrase and the y/selector path otherwise.
		touchActive = false;
		if (view.getPhraseToAnchor() != null)
			positionPopUpAtPhrase(view.getPhraseToAnchor().id, view, positionListener);
		else
			positionPopUpByY(view, positionListener);
	}

	@Override
	public void onPageStarted(PopUpHTMLView view, AbstractPopUpView.PositionListener positionListener) {
		touchActive = false;
		if (view.getPhraseToAnchor() != null)
			positionPopUpWidthAtPhrase(view.getPhraseToAnchor().id, view, positionListener);
		else
			positionPopUpByX(view, positionListener);
	}

	@Override
	public void onStateChanged(boolean splitLayout, boolean startsAtTop) {
		// startsAtTop feeds isSplitLayout from the next positioning pass on.
		this.splitLayout = splitLayout;
		this.startsAtTop = startsAtTop;
	}

	/**
	 * Only desiredY decides, compared against half the frame with integer halving. So desiredY 500
	 * in a frame of 1000 or 1001 counts as the lower half.
	 */
	public boolean isInUpperHalf(int desiredY, int containerHeight, int desiredHeight) {
		return (desiredY < containerHeight / 2);
	}

	public int computeTopOffset(int desiredY, int currentHeight, int additionalY,
								int containerHeight, boolean inUpperHalf) {
		// A shown title bar shifts the anchor down by its height before the top is worked out.
		if (pageTitleLayout != null && pageTitleLayout.isShown())
			desiredY = desiredY + pageTitleLayout.getHeight();
		// Below the point, the top is the point in view coordinates plus the gap; above it, the
		// point minus the height. Example: desiredY 300, scroll 0 and gap 20 give top 320.
		int nextTop = inUpperHalf ? desiredY - getScrollY() + additionalY :
				desiredY - getScrollY() - currentHeight;
		if (nextTop < 0)
			nextTop = 0;
		// The bottom clamp runs last and wins, so a height taller than the frame would give a
		// negative top. Callers cap currentHeight to the frame first.
		if (nextTop + currentHeight > containerHeight)
			nextTop = containerHeight - currentHeight;
		return nextTop;
	}

	@Override
	public void setPageTitleLayout(View pageTitleLayout) {
		this.pageTitleLayout = pageTitleLayout;
	}

	/**
	 * Height pass with measured values. desiredY and additionalY arrive in dp and are turned into
	 * pixels here. The wanted height is the larger of the bars-plus-content sum and the pop-up's
	 * zoomed content height, and placement then follows the same half-frame rules as
	 * positionPopUpByY.
	 */
	public void updatePopUpHeight(int desiredY, int additionalY) {
		if (positionListener == null || readerController == null || popUpHtml == null)
			return;
		int padding = popUpHtml.getVerticalPadding();
		int containerHeight = popUpHtml.getFrameHeight();
		int desiredHeight = popUpHtml.getTopBarHeight() + popUpHtml.getExtraHeight()
				+ popUpHtml.getWebView().getRealContentHeight()
				+ popUpHtml.getWebView().getPaddingBottom()
				+ popUpHtml.getWebView().getPaddingTop() + padding;
		int minDesiredHeight = popUpHtml.getContentHeight(popUpHtml.getWebView().getSettings().getTextZoom());
		AppLog.debug(logTag, "desiredHeight: " + desiredHeight);
		AppLog.debug(logTag, "minDesiredHeight: " + minDesiredHeight);
		desiredHeight = Math.max(desiredHeight, minDesiredHeight);
		desiredY = AppUtils.dpToPx(desiredY, mainActivity);
		additionalY = AppUtils.dpToPx(additionalY, mainActivity);
		boolean upperHalf = isInUpperHalf(desiredY, containerHeight, desiredHeight);
		int currentHeight = upperHalf ? containerHeight - desiredY - additionalY : desiredY;
		AppLog.debug(logTag, "availableHeight: " + currentHeight);
		currentHeight = Math.min(currentHeight, desiredHeight);
		if (currentHeight > containerHeight)
			currentHeight = containerHeight;
		if (!upperHalf && (desiredY - currentHeight < 0))
			currentHeight = desiredY;
		AppLog.debug(logTag, "newHeight: " + currentHeight);
		int nextTop = computeTopOffset(desiredY, currentHeight, additionalY,
				containerHeight, upperHalf);
		positionListener.onPositionSettled(nextTop, currentHeight, upperHalf);
	}

	/**
	 * Bounds pass with measured values in dp. The pop-up gets left and right gaps that keep it
	 * inside the frame, each at least the side padding, and its width is floored at the global
	 * minimum.
	 */
	public void updatePopUpBounds(int desiredX, int desiredWidth, int desiredY, int additionalY) {
		if (positionListener == null || readerController == null
				|| popUpHtml == null)
			return;
		int globalMinimumWidth = popUpHtml.getGlobalMinimumWidth();
		int padding = popUpHtml.getSidePadding();
		int containerWidth = popUpHtml.getInitialFrame().getWidth();
		int containerHeight = popUpHtml.getFrameHeight();
		int currentWidth = AppUtils.dpToPx(desiredWidth, mainActivity);
		// A zero width falls back to the whole frame width.
		if (currentWidth == 0)
			currentWidth = containerWidth;
		int currentX = 0;
		// In right-to-left content the scroll target is shifted by the content width past one
		// page.
		if (isRTL())
			currentX = (int) (AppUtils.dpToPx(desiredX, mainActivity) + (getRealContentWidth() - getPageWidth()));
		else
			currentX = AppUtils.dpToPx(desiredX, mainActivity);
		// Only a view that is not the reader's current web view scrolls itself to the anchor's x.
		if (readerController == null || readerController.getWebView() == null
				|| !readerController.getWebView().equals(this))
			startScrollAnimation(currentX);
		int leftPadding = padding;
		int rightPadding = padding;
		if (isSplitLayout()) {
			int n = rawToScrollX(desiredX);
			int m = 0;
			// n is the gap to the left of the pop-up and m the gap to its right, and the two gaps
			// plus the width fill the frame. A negative n is turned around: n -700, width 300 and
			// frame 1000 give m 400 and n 300.
			if (n < 0) {
				m = n * -1 - currentWidth;
				n = containerWidth - currentWidth - m;
			} else {
				m = containerWidth - currentWidth - n;
			}
			leftPadding = Math.max(leftPadding, n);
			rightPadding = Math.max(rightPadding, m);
		}
		int w = containerWidth - leftPadding - rightPadding;
		// When the pop-up is too narrow, half the shortfall comes off the smaller gap (not below
		// padding), and the other gap is set so the width reaches the minimum. Example: frame
		// 1000, padding 20, minimum 300 and gaps 600 and 200 give right = max(20, 200 - 50) = 150
		// and left = 1000 - 300 - 150 = 550, for a width of 300.
		if (w < globalMinimumWidth) {
			if (leftPadding < rightPadding) {
				leftPadding = Math.max(padding, leftPadding - (globalMinimumWidth - w) / 2);
				rightPadding = containerWidth - globalMinimumWidth - leftPadding;
				rightPadding = Math.max(padding, rightPadding);
			} else {
				rightPadding = Math.max(padding, rightPadding - (globalMinimumWidth - w) / 2);
				leftPadding = containerWidth - globalMinimumWidth - rightPadding;
				leftPadding = Math.max(padding, leftPadding);
			}
		}
		// The width is recomputed from the gaps, then floored at the minimum in case the padding
		// floors leave less.
		currentWidth = containerWidth - leftPadding - rightPadding;
		if (currentWidth < globalMinimumWidth)
			currentWidth = globalMinimumWidth;
		desiredY = AppUtils.dpToPx(desiredY, mainActivity);
		additionalY = AppUtils.dpToPx(additionalY, mainActivity);
		// Vertical placement matches updatePopUpHeight, except that the wanted height is only the
		// zoomed content height.
		int desiredHeight = popUpHtml.getContentHeight(popUpHtml.getWebView().getSettings().getTextZoom());
		AppLog.debug(logTag, "desiredHeight: " + desiredHeight);
		boolean upperHalf = isInUpperHalf(desiredY, containerHeight, desiredHeight);
		int currentHeight = upperHalf ? containerHeight - desiredY - additionalY : desiredY;
		AppLog.debug(logTag, "availableHeight: " + currentHeight);
		currentHeight = Math.min(currentHeight, desiredHeight);
		if (currentHeight > containerHeight)
			currentHeight = containerHeight;
		if (!upperHalf && (desiredY - currentHeight < 0))
			currentHeight = desiredY;
		AppLog.debug(logTag, "newHeight: " + currentHeight);
		int nextTop = computeTopOffset(desiredY, currentHeight, additionalY,
				containerHeight, upperHalf);
		// The left gap becomes the pop-up's left edge, moved to screen coordinates.
		int nextLeft = leftPadding + getConvertLeft();
		positionListener.onPositionChanged(nextLeft, nextTop, currentWidth, upperHalf);
	}

	/**
	 * A page x in dp (as the page script reports it) as an x in this view's pixels: the scroll of
	 * the paged content is taken off, so the pop-up lands over the phrase on the visible page.
	 */
	public int toPopUpX(int x) {
		return AppUtils.dpToPx(x, getContext()) - getScrollX();
	}
}
