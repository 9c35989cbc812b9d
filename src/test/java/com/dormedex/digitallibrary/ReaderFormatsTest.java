/*
 * Tests the reader's other page formats: a PDF page and an XHTML page of EPB1, and the text and
 * PDF twins of the DRM1 siddur. Setup adds these volumes to a new StandInServer session.
 * openVolume downloads a volume and opens its first page, and shown waits until the reader has put
 * the page in the expected kind of view under the pageView id. contents opens the contents panel
 * and lays it out, so PanelsTest.find can reach its rows. Switching between pages goes through
 * clicks in the contents.
 */
package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dormedex.digitallibrary.leaf.VilnaPagingEpubWebView;
import com.dormedex.digitallibrary.leaf.VilnaPdfView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.data.AppState;
import stubs.server.StandInServer;

/** Pages in the other formats (a PDF, an EPUB page) from MainActivity on the stand-in's EPB1 and DRM1. */
@RunWith(RobolectricTestRunner.class)
public class ReaderFormatsTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = MainActivityTest.startStandIn(); // a new install: its own device session
        // Added before the activity is built, so the first catalog sync already lists EPB1 and
        // DRM1.
        server.addFormatVolumes();
    }

    @After
    public void stopServer() {
        MainActivityTest.stopServices(); // its workers end with this test, not in the next one
        server.stop();
    }

    /** Starts the app on Wi-Fi, downloads the volume (as the shelf's download button) and opens its first page. */
    private void openVolume(String sku, int pages) throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ReaderTest does the download and the open. pages is passed on to it.
        ReaderTest.openVolume(activity, sku, pages);
    }

    /** Runs the app until the reader shows the page in its page view of that kind; returns the view. */
    private <T extends View> T shown(String pageId, Class<T> kind) throws InterruptedException {
        // The pageView id holds a different view class for each format, so the class is checked as
        // well as the page id and the reader.
        MainActivityTest.runUntil(() -> pageId.equals(AppState.getCurrentPageId()) && activity.getContainerFragment() instanceof ReaderFragment
                && kind.isInstance(activity.findViewById(R.id.pageView)));
        assertEquals(pageId, AppState.getCurrentPageId());
        // The view's toString is the message, so a failure shows which kind of view appeared.
        assertTrue(String.valueOf(activity.findViewById(R.id.pageView)), kind.isInstance(activity.findViewById(R.id.pageView)));
        return kind.cast(activity.findViewById(R.id.pageView));
    }

    /** The contents' rows, laid out, once the contents are up. */
    private RecyclerView contents() throws InterruptedException {
        activity.openFragmentByClass(SidebarTocFragment.class, null);
        // More than one row means the volume's entries have loaded, not just the list.
        MainActivityTest.runUntil(() -> activity.findViewById(R.id.toc_list) != null
                && ((RecyclerView) activity.findViewById(R.id.toc_list)).getAdapter() != null
                && ((RecyclerView) activity.findViewById(R.id.toc_list)).getAdapter().getItemCount() > 1);
        RecyclerView toc = activity.findViewById(R.id.toc_list);
        PanelsTest.layOut(toc);
        return toc;
    }

    @Test
    public void pdfPageOpensInThePdfViewWithItsPages() throws Exception {
        openVolume("EPB1", 2);
        // Page "401", the first page of EPB1, is the PDF.
        VilnaPdfView pdf = shown("401", VilnaPdfView.class);
        // The PDF view reports its pages once the file is open. This one has 2.
        MainActivityTest.runUntil(() -> pdf.getTotalPageCount() == 2);
        assertEquals(2, pdf.getTotalPageCount());
    }

    @Test
    public void xhtmlPageOpensInTheEpubView() throws Exception {
        openVolume("EPB1", 2);
        shown("401", VilnaPdfView.class);
        // The Preface entry leads to page "402", which is XHTML and so opens in the EPUB view.
        PanelsTest.row(PanelsTest.find(contents(), "Preface")).performClick();
        shown("402", VilnaPagingEpubWebView.class);
        MainActivityTest.runUntil(() -> ReaderTest.loadedPage(activity, R.id.pageView).contains("opens with a preface"));
        assertTrue(ReaderTest.loadedPage(activity, R.id.pageView).contains("<p>This book opens with a preface.</p>"));
    }

    /** In an interlinear siddur the contents' PDF radio opens the text page's PDF twin, and its Text radio the text again. */
    @Test
    public void pdfRadioSwitchesToThePdfTwinAndBack() throws Exception {
        openVolume("DRM1", 2);
        shownText("301");
        // Clicks the radio's own view rather than its row, since the radio takes the click itself.
        PanelsTest.find(contents(), "PDF").performClick();
        VilnaPdfView pdf = shown("302", VilnaPdfView.class);
        // The PDF twin "302" has a single page.
        MainActivityTest.runUntil(() -> pdf.getTotalPageCount() == 1);
        assertEquals(1, pdf.getTotalPageCount());
        PanelsTest.find(contents(), "Text").performClick();
        // The Text radio brings back page "301" from its page XML.
        shownText("301");
    }

    /** Runs the app until the reader shows the page from its page XML (of type dramebex). */
    private void shownText(String pageId) throws InterruptedException {
        MainActivityTest.runUntil(() -> pageId.equals(AppState.getCurrentPageId()) && textShown());
        assertEquals(pageId, AppState.getCurrentPageId());
        assertTrue(textShown());
    }

    private boolean textShown() {
        Object reader = activity.getContainerFragment();
        // The page counts as text only when the reader's pageInfo is loaded and its type is
        // "dramebex".
        return reader instanceof ReaderFragment && ((ReaderFragment) reader).pageInfo != null
                && "dramebex".equals(((ReaderFragment) reader).pageInfo.type);
    }
}
