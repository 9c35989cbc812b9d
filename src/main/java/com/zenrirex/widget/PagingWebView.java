/*
 * Turns a web view into a horizontal pager. Vertical scrolling is pinned to 0, and a touch
 * listener moves the content by finger deltas. When enabled, it shifts the view itself sideways
 * past either end by up to min(400, width/2) px, then on release snaps to a page start with a
 * Scroller. pageToScrollX and scrollXToPage convert between page index and scroll x, using
 * getRealContentWidth, getPageWidth and getPageCount, and in RTL mode they align pages to the
 * right end. setRTL arms pending flags, and while they are set isContentMeasured can report false
 * and overscroll settings are stored aside; notifyRendered then runs applyRtlScroll, which
 * positions the content and applies those settings. saveScrollRatio and restoreScrollRatio keep
 * the reading position as a fraction of the content width.
 */
package com.zenrirex.widget;

import R.AppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.core.view.MotionEventCompat;

public class PagingWebView extends CustomWebView {
    // Cubic ease-out used for page snapping.
    private static final Interpolator scrollInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            // Shifts t from 0..1 to -1..0 so that t³+1 rises fast and then flattens: 0 maps to 0,
            // 0.5 to 0.875 and 1 to 1.
            --t;
            return t * t * t + 1;
        }
    };

    /**
     * Overscroll flags passed to setOverScrollEnabled while rtlScrollPending is set; they become
     * live when the posted pass of applyRtlScroll clears that flag.
     */
    private boolean pendingLeftOverScroll;
    private boolean pendingRightOverScroll;
    /**
     * Both are set by setRTL(true) and cleared only by the posted pass of applyRtlScroll.
     * rtlScrollPending drives the JavaScript scrollLeft calls, and rtlInitialScrollPending moves
     * the native scroll to content width minus page width.
     */
    private boolean rtlScrollPending;
    private boolean rtlInitialScrollPending;
    private boolean deferScrollWhenRtl;
    /**
     * Set by setScrollX and setScrollXSilently; once true, applyRtlScroll stops moving the content
     * and isContentMeasured stops waiting.
     */
    private boolean userScrolled;
    /**
     * Set after the first JavaScript call of applyRtlScroll; forceCalledBack changes only through
     * setForceCalledBack.
     */
    private boolean jsScrollCalled;
    private boolean forceCalledBack;
    private int touchSlop2;
    private Scroller scroller2;
    /**
     * Scroll x stored by setScrollXSilently while deferring, then applied and cleared by
     * applyRtlScroll.
     */
    private Integer pendingScrollX;
    /**
     * Fraction of content width from saveScrollRatio, counted from the left in LTR and from the
     * right end in RTL; it stays null until the first save, and while null restoreScrollRatio does
     * nothing.
     */
    private Double scrollFraction;
    private boolean rtl;
    /**
     * Pixels the view is shifted with setX past a scroll end: positive after dragging beyond
     * scroll x 0, negative beyond the maximum scroll.
     */
    private int overScrollOffset;
    /**
     * Offset last sent to the listener, so a return to zero is reported one more time.
     */
    private int lastOverScrollOffset;
    /**
     * Pixel cap on overscroll; the cap actually applied is the smaller of this and half the view
     * width.
     */
    private static int overScrollLimit = 400;
    private boolean allowRightOverScroll, allowLeftOverScroll;
    private OverScrollListener overScrollListener;
    /**
     * Advances scroller2 one step per posted frame and reposts itself until the animation
     * finishes; a touch drag stops it with forceFinished and removeCallbacks.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            scroller2.computeScrollOffset();
            scrollTo(scroller2.getCurrX(), scroller2.getCurrY());
            if (!scroller2.isFinished()) {
                post(this);
            }
        }
    };

    public PagingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Moves to the start of the page that holds x. If the content is no wider than the view and x
     * lies more than a view width away, the content is taken as not laid out yet, and the call
     * retries every 20 ms, giving up after 10 retries.
     */
    private void scrollToPosition(final double x, final boolean animated, final boolean leftSide, final int loopIndex) {
        if (getWidth() == 0) {
            return;
        }
        if (getRealContentWidth() <= getWidth()) {
            if (Math.abs(x) > getWidth()) {
                // Content is not wide enough yet; retry a limited number of times.
                if (loopIndex == 10) {
                    return;
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToPosition(x, animated, leftSide, loopIndex + 1);
                    }
                }, 20);
                return;
            }
        }
        double scroll = x;
        // With leftSide in RTL mode, x is an offset from the right-end start and gets converted:
        // content 3000 and page width 1000 turn x -1000 into 1000.
        if (leftSide && isRTL()) {
            scroll = rtlToLeftOffset(x);
        }
        if (animated) {
            startScrollAnimation(scroll);
        } else {
            touchActive = false;
            // Snaps x down to the start of its page instead of using x as given.
            setScrollX(Math.max(pageToScrollX(scrollXToPage(scroll)), 0));
        }
    }

    @Override
    protected void notifyRendered() {
        super.notifyRendered();
        // Rendering is the point at which the pending RTL positioning is applied.
        if (rtlScrollPending || rtlInitialScrollPending) {
            applyRtlScroll();
        }
    }

    @Override
    protected boolean isContentMeasured() {
        // While an RTL scroll is pending, content counts as unmeasured until the user has
        // scrolled, or until both the JavaScript scroll and the callback flag are set.
        if (rtlInitialScrollPending || rtlScrollPending) {
            if (!userScrolled && (!jsScrollCalled || !forceCalledBack)) {
                return false;
            }
        }
        return super.isContentMeasured();
    }

    @Override
    protected void restoreScrollRatio() {
        if (scrollFraction == null) {
            return;
        }
        // The quarter page keeps the target inside the intended page, so the page snap in
        // scrollToPosition does not fall back one page. In LTR, content 3000, page width 1000 and
        // fraction 0.333 give 999 + 250 = 1249, which is page 1 and scroll 1000; 999 alone would
        // give page 0.
        if (getRealContentWidth() > 0) {
            if (isRTL()) {
                setScrollPosition(getRealContentWidth() - scrollFraction * getRealContentWidth() - getPageWidth() / 4, false, false);
            } else {
                setScrollPosition(scrollFraction * getRealContentWidth() + getPageWidth() / 4, false, false);
            }
        }
    }

    @Override
    protected void saveScrollRatio() {
        if (getRealContentWidth() > 0) {
            if (isRTL()) {
                // Distance from the viewport's right edge to the content's right end, so an RTL
                // fraction counts from the reading start.
                scrollFraction = (getRealContentWidth() - (getScrollX() + getPageWidth())) / (double) getRealContentWidth();
            } else {
                scrollFraction = getScrollX() / (double) getRealContentWidth();
            }
        }
    }

    @Override
    public void setScrollXSilently(int scrollX, boolean setNativeScroll) {
        // When deferring, the value is kept for applyRtlScroll instead of scrolling; otherwise the
        // call counts as a user scroll.
        if (rtlScrollPending && !jsScrollCalled && deferScrollWhenRtl) {
            this.pendingScrollX = scrollX;
        } else {
            userScrolled = true;
            super.setScrollXSilently(scrollX, setNativeScroll);
        }
    }

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        setLongClickable(false);
        // The touch listener does the paging, and scroller2 with the ease-out curve animates the
        // snaps.
        setOnTouchListener(new PagingTouchListener());
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop2 = configuration.getScaledTouchSlop();
        scroller2 = new Scroller(getContext(), scrollInterpolator);
    }

    @Override
    public void flingTo(int velocityX, int velocityY) {
        // Vertical velocity is dropped so flings stay horizontal; flingScroll below does the same.
        super.flingTo(velocityX, 0);
    }

    /**
     * Inverse of rtlToLeftOffset: with content 3000 and page width 1000, left offset 2000 maps to
     * RTL offset 0, and rtlToLeftOffset maps 0 back to 2000.
     */
    public double leftToRtlOffset(double leftOffset) {
        return getPageWidth() - getRealContentWidth() + leftOffset;
    }

    public double rtlToLeftOffset(double rtlOffset) {
        return getRealContentWidth() - getPageWidth() + rtlOffset;
    }

    /**
     * Returns the position relative to the start of the page that holds it. In LTR, a value of
     * 2300 px from AppUtils.dpToPx with page width 1000 lies on page 2 and gives 300. In RTL the
     * value is first shifted by content width minus page width to find its page. Half a page is
     * then added when content width differs from page count times page width by more than 100 px,
     * except on page 0 or when moving from page 0 to page 1.
     */
    public int rawToScrollX(float rawScrollX) {
        int scrollX;
        if (isRTL()) {
            scrollX = (int) (getRealContentWidth() - getPageWidth() + AppUtils.dpToPx(rawScrollX, getContext()));
        } else {
            scrollX = AppUtils.dpToPx(rawScrollX, getContext());
        }
        int scroll;
        if (isRTL()) {
            scroll = (int) (AppUtils.dpToPx(rawScrollX, getContext()) +
                    (getRealContentWidth() - getPageWidth() - (scrollXToPage(scrollX) * getPageWidth())));
            if (Math.abs(getRealContentWidth() - getPageCount() * getPageWidth()) > 100) {
                if (scrollXToPage(scrollX) != 0) {
                    if (!(scrollXToPage(getScrollX()) == 0 && scrollXToPage(scrollX) == 1)) {
                        scroll = (int) (scroll + (getPageWidth() / 2));
                    }
                }
            }
        } else {
            scroll = (int) (AppUtils.dpToPx(rawScrollX, getContext()) - (scrollXToPage(scrollX) * getPageWidth()));
        }
        return scroll;
    }

    /**
     * Applies the RTL positioning twice, once now and once on the next posted frame. The first
     * pass calls scrollLeft with -1 and sets jsScrollCalled; the second calls scrollLeft with 0
     * and then NATIVE_INTERFACE.forceScrollCalled. In both passes setScrollXRaw moves the native
     * scroll without marking userScrolled, and nothing moves once the user has scrolled.
     */
    public void applyRtlScroll() {
        try {
            if (!userScrolled) {
                if (rtlScrollPending) {
                    runJavascript(String.format("$(document.body).scrollLeft(%d);", -1), false);
                    jsScrollCalled = true;
                }
                if (rtlInitialScrollPending) {
                    setScrollXRaw((int) (getRealContentWidth() - getPageWidth()));
                } else if (pendingScrollX != null) {
                    setScrollXRaw(pendingScrollX);
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!userScrolled) {
                            if (rtlScrollPending) {
                                runJavascript(String.format("$(document.body).scrollLeft(%d);" +
                                        "NATIVE_INTERFACE.forceScrollCalled();", 0), false);
                            }
                            if (rtlInitialScrollPending) {
                                setScrollXRaw((int) (getRealContentWidth() - getPageWidth()));
                            } else if (pendingScrollX != null) {
                                setScrollXRaw(pendingScrollX);
                            }
                        }
                        // Pending state is cleared whether or not the user scrolled, so later
                        // calls find nothing to apply.
                        if (pendingScrollX != null) {
                            pendingScrollX = null;
                        }
                        if (rtlInitialScrollPending) {
                            rtlInitialScrollPending = false;
                        }
                        // rtlScrollPending must be false before this call, because
                        // setOverScrollEnabled writes the live flags only then.
                        if (rtlScrollPending) {
                            rtlScrollPending = false;
                            setOverScrollEnabled(pendingLeftOverScroll, pendingRightOverScroll);
                        }
                        if (getRealContentWidth() <= getWidth()) {
                            runJavascript("$( \"body\" ).addClass( \"vertical\" );", true);
                            refreshLayout(true);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            invalidate();
        } catch (Exception ignored) {
        }
    }

    /**
     * Page indices count from the left in both modes, but RTL aligns pages to the right end. With
     * content 2500, view and page width 1000 and 3 pages, RTL pages 0, 1 and 2 give -500 (clamped
     * to 0), 500 and 1500. LTR gives 0, 1000 and 2000, and the last is clamped to 1500.
     */
    public int pageToScrollX(int page) {
        int scrollX = (int) (isRTL() ? getRealContentWidth() - ((getPageCount() - page) * getPageWidth()) : page * getPageWidth());
        return Math.max(0, Math.min((getRealContentWidth() - getWidth()), scrollX));
    }

    /**
     * Inverse of pageToScrollX. In LTR, a viewport that reaches the content end is on the last
     * page; otherwise the page is floor(x / page width). In RTL whole pages are counted from the
     * right end: content 2500, page width 1000 and x 500 give 3 - ceil(2.0) = 1.
     */
    public int scrollXToPage(double scrollX) {
        if (isRTL()) {
            return getPageCount() - (int) Math.ceil((getRealContentWidth() - scrollX) / getPageWidth());
        } else {
            if (getWidth() + scrollX >= getRealContentWidth()) {
                return getPageCount() - 1;
            } else {
                return (int) Math.floor(scrollX / (double) getPageWidth());
            }
        }
    }

    public boolean isRTL() {
        return rtl;
    }

    @Override
    public void flingScroll(int vx, int vy) {
        super.flingScroll(vx, 0);
    }

    public void releaseOverScroll() {
        if (overScrollOffset == 0 && lastOverScrollOffset == 0) {
            return;
        }
        // Sends the listener the offset from before the reset, with animated true, then zeroes the
        // offset and animates the view back to its left margin.
        int overScroll = Math.min(overScrollLimit, getWidth() / 2);
        if (overScrollListener != null) {
            lastOverScrollOffset = overScrollOffset;
            overScrollListener.onOverScroll(overScrollOffset, overScroll, -overScroll, true);
        }
        overScrollOffset = 0;
        animate().x(getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin : 0);
    }

    public OverScrollListener getOverScrollListener() {
        return overScrollListener;
    }

    /**
     * Divides content width by the page count it implies, rounded to the nearest half and at least
     * 1, so pages tile the content. With view 1000 and content 2600, 2.6 rounds to 2.5 and gives
     * page width 1040; content 800 gives 1.0 and 800. Without content width, windowWidth or the
     * padded view width is returned.
     */
    public double getPageWidth() {
        int viewWidth = windowWidth != null ? windowWidth : (getWidth() - getPaddingLeft() - getPaddingRight());
        final int contentWidth = getRealContentWidth();
        if (contentWidth > 0) {
            final double pageWidth = contentWidth / Math.max(Math.round((contentWidth / (double) viewWidth) * 2) / 2.0, 1);
            return pageWidth;
        }
        return viewWidth;
    }

    /**
     * A finger delta first undoes any existing overscroll, and only the rest scrolls the content.
     * With offset 50 and delta 80, 50 brings the view back and 30 scrolls. Any part that would
     * pass 0 or the maximum scroll becomes overscroll: at scroll 0, a delta of -60 gives offset
     * 60.
     */
    public void applyOverScrollDelta(int delta, boolean touch) {
        if (getRealContentWidth() == 0) {
            return;
        }
        if (overScrollOffset > 0) {
            overScrollOffset -= delta;
            if (overScrollOffset < 0) {
                delta = -overScrollOffset;
                overScrollOffset = 0;
            } else {
                delta = 0;
            }
        } else if (overScrollOffset < 0) {
            overScrollOffset -= delta;
            if (overScrollOffset > 0) {
                delta = -overScrollOffset;
                overScrollOffset = 0;
            } else {
                delta = 0;
            }
        }
        int newScrollX = Math.min(getRealContentWidth() - getWidth(), getScrollX()) + delta;
        int scrollX = Math.max(0, Math.min(getRealContentWidth() - getWidth(), newScrollX));
        setScrollXSilently(scrollX, touch);
        if (scrollX != newScrollX) {
            overScrollOffset += scrollX - newScrollX;
        }
        final int overScroll = Math.min(overScrollLimit, getWidth() / 2);
        // Positive offsets need allowRightOverScroll and negative ones need allowLeftOverScroll;
        // with width 600 either one is capped at 300.
        int maxScroll = allowRightOverScroll ? overScroll : 0;
        int minScroll = allowLeftOverScroll ? -overScroll : 0;
        // Clamps the offset to minScroll..maxScroll; the result of the inner assignment is
        // overwritten by the outer one.
        overScrollOffset = Math.max(minScroll, overScrollOffset = Math.min(maxScroll, overScrollOffset));
        int layoutMargin = getLayoutParams() != null && getLayoutParams() instanceof ViewGroup.MarginLayoutParams ?
                ((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin : 0;
        setX(overScrollOffset + layoutMargin);
        // Because a non-zero last offset also triggers a report, the listener gets one call with 0
        // when the view comes back.
        if (overScrollOffset != 0 || lastOverScrollOffset != 0) {
            if (overScrollListener != null) {
                lastOverScrollOffset = overScrollOffset;
                overScrollListener.onOverScroll(overScrollOffset, maxScroll, minScroll, false);
            }
        }
    }

    public void setOverScrollEnabled(boolean left, boolean right) {
        // While an RTL scroll is pending, the flags are kept aside, and applyRtlScroll applies
        // them when it finishes.
        if (!rtlScrollPending) {
            allowLeftOverScroll = left;
            allowRightOverScroll = right;
        } else {
            pendingLeftOverScroll = left;
            pendingRightOverScroll = right;
        }
    }

    public void setScrollPosition(double x, final boolean animated, final boolean leftSide) {
        scrollToPosition(x, animated, leftSide, 0);
    }

    public void startScrollAnimation(double x) {
        touchActive = false;
        // Animates over 500 ms from the current position to the start of the page that holds x.
        int scroll = pageToScrollX(scrollXToPage(x));
        scroller2.startScroll(getScrollX(), getScrollY(), scroll - getScrollX(), 0, 500);
        post(scrollRunnable);
    }

    public void setScrollXRaw(int scrollX) {
        // Calls the superclass directly, which bypasses the deferral and the userScrolled marking
        // in setScrollX.
        super.setScrollX(scrollX);
    }

    /** Back to the first page of the reading direction: the far right end for RTL, x 0 otherwise. */
    public void resetPaging() {
        setScrollXRaw(isRTL() ? (int) Math.max(0, getRealContentWidth() - getPageWidth()) : 0);
    }

    public int getPageCount() {
        // Uses the view width, not getPageWidth, and gives 0 while content width is 0.
        return (int) Math.ceil(getRealContentWidth() / (double) getWidth());
    }

    @Override
    protected int computeVerticalScrollRange() {
        // Zero range, offset and extent, together with scrollY pinned to 0, leave nothing to
        // scroll vertically.
        return 0;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return 0;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return 0;
    }

    /**
     * Handles horizontal drags itself and leaves events below the touch slop to the web view.
     */
    public class PagingTouchListener implements OnTouchListener {
        private boolean scrolling = false;
        private Float downX;
        private int downScrollX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = MotionEventCompat.getActionMasked(event);
            if ((action == MotionEvent.ACTION_DOWN) && !v.hasFocus()) {
                v.requestFocus();
            }
            // touchActive is set on every event here; programmatic snaps reset it to false.
            touchActive = true;
            if (action == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                // The scroll at touch down, which the release compares against to pick the snap
                // direction.
                downScrollX = getScrollX();
            } else if (action == MotionEvent.ACTION_MOVE && downX != null) {
                // delta is positive when the finger moves left, which scrolls the content forward.
                float delta = downX - event.getRawX();
                if (scrolling || Math.abs(delta) >= touchSlop2) {
                    // Cancel the WebView's own touch handling.
                    MotionEvent cancel = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                    PagingWebView.super.onTouchEvent(cancel);
                    cancel.recycle();
                    scroller2.forceFinished(true);
                    removeCallbacks(scrollRunnable);
                    // Resetting downX makes each move event apply only the distance since the
                    // previous one.
                    downX = event.getRawX();
                    applyOverScrollDelta((int) delta, true);
                    // Keeps parent views from taking over the gesture while paging.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    scrolling = true;
                    return true;
                } else {
                    // Below the slop, returning false lets the web view handle the event.
                    return false;
                }
            } else {
                // Up, cancel and any other action end the drag.
                downX = null;
                if (scrolling) {
                    releaseOverScroll();
                    // At scroll 0 no snap is made; with one page or no content, the event is
                    // consumed without a snap.
                    if (getScrollX() != 0 && getWidth() != 0) {
                        if (getWidth() == 0 || getRealContentWidth() == 0 || getPageCount() <= 1) {
                            return true;
                        }
                        int page = scrollXToPage(getScrollX());
                        // A drag that ends past its starting scroll snaps forward. With page width
                        // 1000, going from 1000 to 1300 gives page 1 plus one, which is scroll
                        // 2000; going back to 700 gives page 0. In LTR a viewport at the content
                        // end also adds one, and pageToScrollX clamps the result.
                        if (getScrollX() > downScrollX || !isRTL()
                                && getScrollX() + getWidth() >= getRealContentWidth()) {
                            page++;
                        }
                        int scroll = pageToScrollX(page);
                        scroller2.startScroll(getScrollX(), getScrollY(), scroll - getScrollX(), 0, 500);
                        post(scrollRunnable);
                    }
                    scrolling = false;
                    return true;
                }
            }
            return false;
        }
    }

    public void setForceCalledBack(boolean forceCalledBack) {
        // Redraws after the flag changes; isContentMeasured waits on this flag together with
        // jsScrollCalled while an RTL scroll is pending.
        this.forceCalledBack = forceCalledBack;
        invalidate();
    }

    public void setOverScrollListener(OverScrollListener overScrollListener) {
        this.overScrollListener = overScrollListener;
    }

    public void setRTL(boolean rtl) {
        // true arms both pending RTL steps for the next notifyRendered and turns deferral off;
        // false cancels any pending RTL step.
        this.rtl = rtl;
        if (rtl) {
            this.rtlScrollPending = true;
            this.rtlInitialScrollPending = true;
            this.deferScrollWhenRtl = false;
        } else {
            rtlInitialScrollPending = false;
            rtlScrollPending = false;
        }
    }

    @Override
    public void setScrollX(final int value) {
        // While deferring, the call reposts itself every frame until the condition clears;
        // otherwise it counts as a user scroll.
        if (rtlScrollPending && !jsScrollCalled && deferScrollWhenRtl) {
            post(new Runnable() {
                @Override
                public void run() {
                    setScrollX(value);
                }
            });
        } else {
            userScrolled = true;
            super.setScrollX(value);
        }
    }

    @Override
    public void setScrollY(int value) {
        // Vertical scroll stays 0 whatever value is requested; scrollBy and scrollTo below drop y
        // in the same way.
        super.setScrollY(0);
    }

    @Override
    public void scrollBy(int dx, int dy) {
        super.scrollBy(dx, 0);
    }

    @Override
    public void scrollTo(int dx, int dy) {
        super.scrollTo(dx, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, 0, oldt);
    }

    @Override
    protected void onOverScrolled(int l, int t, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(l, 0, clampedX, false);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Calls the superclass only for touch calls in which every position, range and limit is
        // zero; every other call returns true without delegating.
        if (scrollX != 0 || scrollY != 0 || scrollRangeX != 0 || scrollRangeY != 0
                || maxOverScrollX != 0 || maxOverScrollY != 0 || !isTouchEvent) {
            return true;
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public interface OverScrollListener {
        /**
         * Receives the current offset, the positive limit, the negative limit, and whether the
         * view is animating back to rest.
         */
        void onOverScroll(int x, int left, int right, boolean animated);
    }
}
