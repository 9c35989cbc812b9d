/*
 * Web view base class that ties page loading, script running, size reports and scrolling together
 * through shared flags. loadDataWithBaseURL clears the loaded flag and the reported sizes.
 * refreshLayout must then be called, since nothing else sets the flag again; it runs the queued
 * scripts and may report the render at once. Size reports reach updateJsSize, which converts CSS
 * pixels to device pixels, re-measures script-sized views, restores a position saved by
 * setTextZoom and may fire the render listener. Smooth scrolling uses its own OverScroller through
 * computeScroll. After destroy, scripts, renders and listener calls stop.
 */
package com.zenrirex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.OverScroller;

import app.ui.DragGestureListener;
import app.ui.ViewClickListener;

/**
 * The reader's base web view (PagingWebView, PullWebView and the leaf views extend it).
 *
 * It keeps the content size that the page script reports through NATIVE_INTERFACE.setJSSize
 * (updateJsSize), falling back to WebView's own scroll ranges, and tells a render listener when
 * the page has been laid out (notifyRendered). Scripts run through runJavascript; until the first
 * page finished loading they are queued unless forced. Scroll changes go to an OnScrollListener
 * unless made silently with setScrollXSilently.
 */
public class CustomWebView extends WebView {

    /** Notified of every scroll change that is not silent. */
    public interface OnScrollListener {
        /**
         * scrolling is true while a finger is down or a flingTo animation is still running.
         */
        void onScroll(CustomWebView view, boolean scrolling, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /** True while a finger is down on the view; subclasses set and clear it in their touch handling. */
    public boolean touchActive;

    /** The window (viewport) width the page script reported, in pixels; null until reported. */
    public Integer windowWidth;

    private Integer windowHeight;
    /**
     * Device pixels from the last script report; 0 means no report since the last
     * loadDataWithBaseURL, and the getters then use WebView's own ranges.
     */
    private int jsContentWidth;
    private int jsContentHeight;
    private boolean jsHeightEnabled;
    /**
     * Cleared by the next size report, which then fires the render listener; while set,
     * refreshLayout does not fire it.
     */
    private boolean expectingWebRender;
    /**
     * False until refreshLayout first runs and again after each loadDataWithBaseURL; unforced
     * scripts queue meanwhile.
     */
    private boolean pageLoaded;
    private boolean destroyed;
    /**
     * Set just before a scroll the listener must not hear of; onScrollChanged reads and clears it.
     */
    private boolean silentScroll;
    /**
     * Queued scripts joined with ';' and run later as a single evaluation.
     */
    private final StringBuilder pendingScripts = new StringBuilder();
    private OnScrollListener scrollListener;
    private ViewClickListener renderListener;
    private DragGestureListener tapListener;
    private OverScroller scroller;
    /**
     * scrollY divided by content height, set by saveScrollRatio; null until first saved.
     */
    private Double scrollFraction;
    /**
     * True from a text-zoom change until a size report finds the content measured.
     */
    private boolean restorePending;

    public CustomWebView(Context context) {
        super(context);
        initialize(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Sets up the settings the reader pages need (JavaScript, local files, no built-in zoom).
     * Subclasses extend it; it may run more than once, so it only sets state.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void initialize(Context context) {
        // Created before the edit-mode return, so flingTo and computeScroll have a scroller in
        // layout previews too.
        if (scroller == null) {
            scroller = new OverScroller(context);
        }
        if (isInEditMode()) {
            return;
        }
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
    }

    // ----- scripts -------------------------------------------------------------------------

    /**
     * Runs a script in the page. Before the first page has finished loading a script is queued and
     * run after the load, unless force is true.
     */
    public void runJavascript(String js, boolean force) {
        // After destroy, or for a null script, nothing runs and nothing is queued.
        if (destroyed || js == null) {
            return;
        }
        if (!pageLoaded && !force) {
            // The ';' ends each queued script, so "a()" then "b()" runs as "a();b();".
            pendingScripts.append(js).append(';');
            return;
        }
        // No result callback is given, so values the script returns are dropped.
        evaluateJavascript(js, null);
    }

    /** Runs the scripts queued before the page had loaded. */
    private void flushPendingScripts() {
        if (pendingScripts.length() > 0) {
            // The queue is emptied before the call, so each queued script runs once.
            String js = pendingScripts.toString();
            pendingScripts.setLength(0);
            evaluateJavascript(js, null);
        }
    }

    // ----- content size --------------------------------------------------------------------

    /** Whether the height comes from the page script (pop-ups and paging views) rather than from WebView. */
    public void setJSHeightEnabled(boolean enabled) {
        jsHeightEnabled = enabled;
    }

    public boolean isJsHeightEnabled() {
        return jsHeightEnabled;
    }

    /**
     * Asks the page script to report its size again (NATIVE_INTERFACE.setJSSize). With relayout
     * the view is laid out again as well.
     */
    public void requestJsSize(boolean relayout, boolean force) {
        // The typeof guard makes this do nothing on pages without reportSize. The size comes back
        // later through updateJsSize, not from this call.
        runJavascript("if (typeof reportSize === 'function') { reportSize(); }", force);
        if (relayout) {
            requestLayout();
        }
    }

    /**
     * The size the page script reported, in CSS pixels (scaled here to device pixels). The first
     * report after a load counts as the render.
     */
    public void updateJsSize(int documentWidth, int atScrollRange, int documentHeight, int windowWidth, int windowHeight,
            int lastPost) {
        float density = getResources().getDisplayMetrics().density;
        // The larger of document width and scroll range counts, e.g. 360 and 1080 at density 3
        // give 3240 px.
        jsContentWidth = Math.round(Math.max(documentWidth, atScrollRange) * density);
        jsContentHeight = Math.round(documentHeight * density);
        // Zero or negative window sizes count as unknown and become null.
        this.windowWidth = windowWidth > 0 ? Math.round(windowWidth * density) : null;
        this.windowHeight = windowHeight > 0 ? Math.round(windowHeight * density) : null;
        // Only script-sized views need measuring again; others keep WebView's own sizing.
        if (jsHeightEnabled) {
            requestLayout();
        }
        // Runs before the render is reported, so the render listener sees the restored scroll
        // position.
        restoreIfPending();
        // A report with lastPost 1, or any report while a render is expected, fires the listener.
        // The expectation is cleared so that the reports after it do not fire.
        if (lastPost == 1 || expectingWebRender) {
            expectingWebRender = false;
            notifyRendered();
        }
    }

    /** The full content width in pixels: the script's report when there is one, else WebView's range. */
    public int getRealContentWidth() {
        if (jsContentWidth > 0) {
            return jsContentWidth;
        }
        // Before any report, or after loadDataWithBaseURL reset it, WebView's own range is used.
        return super.computeHorizontalScrollRange();
    }

    /** The full content height in pixels: the script's report when there is one, else WebView's range. */
    public int getRealContentHeight() {
        if (jsContentHeight > 0) {
            return jsContentHeight;
        }
        // getContentHeight is in CSS pixels and is scaled by density; the larger value wins, e.g.
        // range 1800 against 700 × 3 = 2100 gives 2100.
        return Math.max(super.computeVerticalScrollRange(), Math.round(getContentHeight() * getResources().getDisplayMetrics().density));
    }

    /** Whether the content has a size yet. */
    protected boolean isContentMeasured() {
        return getRealContentWidth() > 0 && getRealContentHeight() > 0;
    }

    /**
     * Measures the content again after a load or a style change. With remeasure the script is asked
     * for a new size; the view is laid out and redrawn.
     */
    public void refreshLayout(boolean remeasure) {
        if (destroyed) {
            return;
        }
        // Only the first refresh after a load marks the page loaded and runs the queued scripts.
        if (!pageLoaded) {
            pageLoaded = true;
            flushPendingScripts();
        }
        if (remeasure) {
            // Forced, so the size request is sent at once rather than queued.
            requestJsSize(false, true);
        }
        requestLayout();
        invalidate();
        // When the height comes from the script or a render is expected, the render waits for
        // updateJsSize; otherwise it is reported now.
        if (!jsHeightEnabled && !expectingWebRender) {
            notifyRendered();
        }
    }

    /** Redraws the view; with relayout it is laid out again first. */
    public void forceRedraw(boolean relayout) {
        if (relayout) {
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A view that takes its height from the script wraps its content when its parent allows it.
        if (jsHeightEnabled && jsContentHeight > 0
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // An exact parent height is kept. AT_MOST caps the script height and UNSPECIFIED uses
            // it as is, e.g. 1500 plus 20 padding under AT_MOST 1200 gives 1200.
            int height = jsContentHeight + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // Keeps the width super measured and changes only the height.
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    // ----- render --------------------------------------------------------------------------

    /** While true, the next size report from the script counts as the render. */
    public void setExpectingWebRender(boolean expecting) {
        expectingWebRender = expecting;
    }

    public void setOnRenderListener(ViewClickListener listener) {
        renderListener = listener;
    }

    /** The page has been laid out: tells the render listener. */
    protected void notifyRendered() {
        // No render is reported after destroy, even when a size report arrives late.
        if (renderListener != null && !destroyed) {
            renderListener.onClick(this);
        }
    }

    // ----- touch, text size ----------------------------------------------------------------

    public void setOnTapListener(DragGestureListener listener) {
        tapListener = listener;
    }

    public DragGestureListener getOnTapListener() {
        return tapListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap listener sees each down, move, up and cancel first, and the event is always
        // passed on to WebView afterwards.
        if (tapListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    tapListener.onDragStart(event, event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    tapListener.onDragMove(event, event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    tapListener.onDragEnd(event, event.getX(), event.getY());
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Text size in percent of the default (100). The reading position is kept as a fraction of the
     * content and restored once the page reports its new size.
     */
    public void setTextZoom(int zoom) {
        // An unchanged zoom returns early, so no position is saved and no restore is armed.
        if (getSettings().getTextZoom() == zoom) {
            return;
        }
        // The position is saved under the old content height; updateJsSize restores it once the
        // new size arrives.
        saveScrollRatio();
        restorePending = true;
        getSettings().setTextZoom(zoom);
    }

    /** Stores the vertical reading position as a fraction of the content height. */
    protected void saveScrollRatio() {
        int height = getRealContentHeight();
        // Without a measured height, any earlier fraction is kept.
        if (height > 0) {
            // Example: scrollY 3000 in content 12000 stores 0.25; if the content grows to 16000,
            // restoreScrollRatio scrolls to 4000.
            scrollFraction = getScrollY() / (double) height;
        }
    }

    /** Moves back to the fraction saveScrollRatio stored. */
    protected void restoreScrollRatio() {
        int height = getRealContentHeight();
        if (scrollFraction != null && height > 0) {
            scrollTo(getScrollX(), (int) Math.round(scrollFraction * height));
        }
    }

    /** After a size change that followed a text-size change, the reading position comes back. */
    private void restoreIfPending() {
        // Waits until both content sizes are known; otherwise the flag stays set for a later
        // report.
        if (restorePending && isContentMeasured()) {
            restorePending = false;
            restoreScrollRatio();
        }
    }

    // ----- scrolling -----------------------------------------------------------------------

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Sets the horizontal scroll without telling the scroll listener. With setNativeScroll the
     * view itself moves; otherwise only the listener is kept quiet for the next change.
     */
    public void setScrollXSilently(int scrollX, boolean setNativeScroll) {
        // Without setNativeScroll the flag stays set, so the next scroll change from any source is
        // the one hidden from the listener.
        silentScroll = true;
        try {
            if (setNativeScroll) {
                scrollTo(scrollX, getScrollY());
            }
        } finally {
            // Cleared here too so the flag cannot linger when scrollTo made no scroll change.
            if (setNativeScroll) {
                silentScroll = false;
            }
        }
    }

    /** Scrolls smoothly to (x, y) in pixels. */
    public void flingTo(int x, int y) {
        // Without a scroller the view jumps straight to the target.
        if (scroller == null) {
            scrollTo(x, y);
            return;
        }
        // A running animation is stopped where it is, and the new one starts from the current
        // position and lasts 300 ms.
        scroller.forceFinished(true);
        scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), 300);
        // Leads to computeScroll on the next frame.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller != null && scroller.computeScrollOffset()) {
            // Each frame moves to the scroller's position and asks for another frame; WebView's
            // own computeScroll runs only after the animation ends.
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
            return;
        }
        super.computeScroll();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The silent flag covers exactly one change and is cleared even when no listener is set.
        boolean silent = silentScroll;
        silentScroll = false;
        if (scrollListener != null && !silent) {
            scrollListener.onScroll(this, touchActive || (scroller != null && !scroller.isFinished()), l, t, oldl, oldt);
        }
    }

    // ----- life cycle ----------------------------------------------------------------------

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Resets load state, so scripts queue again and the previous page's size is not used until
        // the new page reports.
        pageLoaded = false;
        jsContentWidth = 0;
        jsContentHeight = 0;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void destroy() {
        // Set first, so no script, render or listener call goes out during or after teardown; the
        // listeners are released.
        destroyed = true;
        scrollListener = null;
        renderListener = null;
        tapListener = null;
        super.destroy();
    }
}
