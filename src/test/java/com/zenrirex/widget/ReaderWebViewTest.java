/*
 * Tests CustomWebView and PagingWebView without loading any page. Each test calls updateJsSize
 * itself in place of the page script's size report, and reads which script was evaluated from
 * ShadowWebView. Reported sizes are scaled by the display density and rounded. Whether a report
 * fires the render listener depends on setExpectingWebRender and on the last argument. Scripts run
 * straight away only once the view counts as loaded, or when forced.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's web views: the page script reports the content size, which sets the real content
 * size and counts as the render; scripts wait for the first load unless forced; silent scrolls
 * stay silent; a paging view resets to the first page of its reading direction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderWebViewTest {

    /**
     * Each test builds its own view, so queued scripts and render flags never carry over between
     * tests.
     */
    private static CustomWebView newView() {
        return new CustomWebView(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sizeReportSetsContentSizeAndCountsAsRender() {
        CustomWebView view = newView();
        List<View> rendered = new ArrayList<>();
        view.setOnRenderListener(rendered::add);
        float density = view.getResources().getDisplayMetrics().density;

        // The 900 by 1200 size and the 320 window width are stored as pixels multiplied by density
        // and rounded. At a density of 1.5, for example, they become 1350, 1800 and 480.
        view.updateJsSize(300, 900, 1200, 320, 640, 0);
        assertEquals(Math.round(900 * density), view.getRealContentWidth());
        assertEquals(Math.round(1200 * density), view.getRealContentHeight());
        assertEquals(Integer.valueOf(Math.round(320 * density)), view.windowWidth);
        assertTrue("an ordinary report is not the render", rendered.isEmpty());

        // Once the view expects a render, the next size report fires the listener.
        view.setExpectingWebRender(true);
        view.updateJsSize(300, 900, 1300, 320, 640, 0);
        assertEquals(1, rendered.size());

        view.updateJsSize(300, 900, 1300, 320, 640, 1);
        assertEquals("the last post always counts", 2, rendered.size());
    }

    @Test
    public void scriptsWaitForTheFirstLoadUnlessForced() {
        CustomWebView view = newView();
        ShadowWebView shadow = shadowOf(view);

        // Before the first load, an unforced script is held back and nothing is evaluated.
        view.runJavascript("clear_phrases()", false);
        assertNull("queued before the load", shadow.getLastEvaluatedJavascript());

        // true forces the script to run even though nothing has loaded.
        view.runJavascript("reportSize()", true);
        assertEquals("reportSize()", shadow.getLastEvaluatedJavascript());

        view.refreshLayout(false);
        // refreshLayout counts as the load, and the held-back script runs then. It is evaluated
        // with a trailing semicolon, so the check must match that form rather than the text passed
        // in.
        assertEquals("the queue runs after the load", "clear_phrases();", shadow.getLastEvaluatedJavascript());

        view.runJavascript("highlight_phrase('a')", false);
        // After the load, an unforced script runs straight away.
        assertEquals("highlight_phrase('a')", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void silentScrollDoesNotReachTheListener() {
        CustomWebView view = newView();
        // 4000 of content in an 800 window leaves room to scroll down to y 100.
        view.updateJsSize(400, 400, 4000, 400, 800, 1);
        List<Integer> scrolls = new ArrayList<>();
        view.setOnScrollListener((v, scrolling, x, y, oldX, oldY) -> scrolls.add(y));

        view.scrollTo(0, 100);
        assertEquals(1, scrolls.size());

        view.setScrollXSilently(50, true);
        assertEquals(50, view.getScrollX());
        // setScrollXSilently moves the scroll position but does not call the listener, so the
        // count stays at 1.
        assertEquals("silent", 1, scrolls.size());
    }

    @Test
    public void pagingViewResetsToTheStartOfItsReadingDirection() {
        PagingWebView view = new PagingWebView(RuntimeEnvironment.getApplication(), null);
        float density = view.getResources().getDisplayMetrics().density;
        // Three and a half pages: 1400 px of content in a 400 px window (the page width).
        view.updateJsSize(Math.round(1400 / density), 0, Math.round(800 / density), Math.round(400 / density), 0, 1);
        assertEquals(1400, view.getRealContentWidth());
        assertEquals(400.0, view.getPageWidth(), 0.5);

        view.setRTL(false);
        // The raw scroll to 800 gives resetPaging a position to undo.
        view.setScrollXRaw(800);
        view.resetPaging();
        assertEquals("left-to-right starts at x 0", 0, view.getScrollX());

        view.setRTL(true);
        assertTrue(view.isRTL());
        view.resetPaging();
        // The right-to-left start is the content width minus the page width: 1400 - 400 = 1000.
        assertEquals("right-to-left starts at the far right", 1000, view.getScrollX());
    }
}
