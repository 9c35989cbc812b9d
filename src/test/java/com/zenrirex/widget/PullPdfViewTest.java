/*
 * Drives PullPdfView with a real PDF written to a temporary folder. A bare BaseActivity hosts the
 * view, PdfRenderer opens the file, and the view is measured and laid out at 600 by 800 before
 * openPage loads the document. Opening and rendering finish asynchronously, so runUntil polls and
 * idles the main looper until each step is done. Zoom and pan then go through the view's
 * GesturableViewTouchListener, and the results are read back from the view's scale and image
 * position.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.dormedex.digitallibrary.R;
import com.zenrirex.gesture.GesturableViewTouchListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.highlight.PageListener;
import app.navigation.BaseActivity;
import rendering.PdfRenderer;
import rendering.PdfRendererTest;

/**
 * A PDF page in the reader's page view: it opens fitted to the view, zooms about a point and pans
 * within the page's edges.
 */
@RunWith(RobolectricTestRunner.class)
public class PullPdfViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The smallest concrete BaseActivity for hosting the view; the screen name is the only member
     * it has to supply.
     */
    public static class HostActivity extends BaseActivity {
        @Override
        public String getScreenName() {
            return "PdfHost";
        }
    }

    /**
     * Polls up to 3000 times, 20 ms apart, which is about a minute. Each pass idles the main
     * looper so that callbacks posted by the background work get delivered. The final assertion
     * fails the test on a timeout instead of letting it run on with a half-loaded view.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { // a minute of waits
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aPageOpensZoomsAndPans() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        PdfRenderer.PdfRenderTask task = new PdfRenderer(activity)
                .openDocument("vilna_pdf", PdfRendererTest.writePdf(folder.newFile("p.pdf")).getAbsolutePath());
        PullPdfView view = new PullPdfView(activity, Robolectric.buildAttributeSet().build());
        // EXACTLY specs fix the view at 600 by 800, which is the box the fit scale is computed
        // against.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 800);

        boolean[] opened = new boolean[1];
        // Only onFirstPage is needed, and it tells the test that the document is open.
        view.openPage(activity, task, R.drawable.reader_page_background, false, Color.WHITE, new PageListener() {
            public void onFirstPage() { opened[0] = true; }
            public void onPreviousPage() { }
            public void onNextPage() { }
        });
        runUntil(() -> opened[0]);
        // The file written by PdfRendererTest.writePdf gives a page count of 2 here.
        assertEquals(2, view.getTotalPageCount());

        // the first draw renders the whole page, which is then shown fitted to the view
        view.draw(new Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)));
        // The drawable is set only after the render that the draw call started has finished.
        runUntil(() -> view.getDrawable() != null);
        GesturableViewTouchListener gestures = view.getGesturableViewTouchListener();
        float fit = gestures.getMinScale();
        assertEquals(fit, view.getScale(), 0.001f);
        // The 0.5 px slack lets a page that exactly fills one side of the view pass despite float
        // rounding.
        assertTrue(view.getImageWidth() * fit <= 600.5f && view.getImageHeight() * fit <= 800.5f);

        // Zooms to twice the fit scale about the view's centre, 300 by 400.
        gestures.zoomTo(fit * 2, 300, 400);
        assertEquals(fit * 2, view.getScale(), 0.001f);
        float x = view.getImageX(), y = view.getImageY();
        gestures.scrollBy(-50, -60);
        // The image position moves by the same amounts, with the same signs, as the scroll.
        assertEquals(x - 50, view.getImageX(), 0.01f);
        assertEquals(y - 60, view.getImageY(), 0.01f);

        // panning stops at the page's edge
        gestures.scrollBy(100000, 100000);
        // A huge scroll is held at 0 on both axes, where the page's top-left corner meets the
        // view's.
        assertEquals(0f, view.getImageX(), 0.01f);
        assertEquals(0f, view.getImageY(), 0.01f);
        assertNotNull(view.screenToPage(10, 10));
    }
}
