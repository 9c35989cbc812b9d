package rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.radaee.pdf.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's PDF documents: opened by slot from a file, page count and sizes read from it, and a
 * slot giving up its document when another file is opened into it.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfRendererTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A two-page PDF: a Letter page with one URI link, then a 300x400 page turned by /Rotate 90. */
    public static File writePdf(File file) throws Exception {
        String body = "%PDF-1.4\n"
                + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /Annots [5 0 R] >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Rotate 90 >> endobj\n"
                + "5 0 obj << /Type /Annot /Subtype /Link /Rect [100 700 200 720]"
                + " /A << /S /URI /URI (https://applinker.library.example/?XMLID=abc) >> >> endobj\n"
                + "trailer << /Root 1 0 R /Size 6 >>\n%%EOF\n";
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body.getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    @Test
    public void opensADocumentsPages() throws Exception {
        File pdf = writePdf(folder.newFile("page.pdf"));
        PdfRenderer renderer = new PdfRenderer(RuntimeEnvironment.getApplication());

        PdfRenderer.PdfRenderTask task = renderer.openDocument("vilna_pdf", pdf.getAbsolutePath());
        assertNotNull(task);
        assertEquals(2, task.getPageCount());
        assertEquals(612f, task.getPageWidth(0), 0.01f);
        assertEquals(792f, task.getPageHeight(0), 0.01f);
        assertEquals(400f, task.getPageWidth(1), 0.01f);

        // the page is loaded off the main thread and delivered on it, as the PDF view takes it
        Page[] opened = new Page[1];
        task.openPage(0).subscribe(new PdfRenderer.ResultCallback<Page>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Page page) {
                opened[0] = page;
            }

            @Override
            public void onError(Throwable e) {
            }
        });
        for (int i = 0; i < 3000 && opened[0] == null; i++) { // a minute of waits
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Page page = opened[0];
        assertNotNull(page);
        assertEquals(1, page.GetAnnotCount());
        assertEquals("https://applinker.library.example/?XMLID=abc", page.GetAnnot(0).GetURI());
        assertNull(task.loadPage(2));
    }

    @Test
    public void aSlotKeepsOneDocument() throws Exception {
        File first = writePdf(folder.newFile("a.pdf"));
        File second = writePdf(folder.newFile("b.pdf"));
        PdfRenderer renderer = new PdfRenderer(RuntimeEnvironment.getApplication());

        PdfRenderer.PdfRenderTask a = renderer.getRenderTask("vilna_pdf", first.getAbsolutePath());
        assertSame(a, renderer.getRenderTask("vilna_pdf", first.getAbsolutePath()));

        PdfRenderer.PdfRenderTask b = renderer.getRenderTask("vilna_pdf", second.getAbsolutePath());
        assertTrue(a.isClosed());
        assertFalse(b.isClosed());

        // a dedication's slot is apart from the page view's; closing it with release frees the slot
        PdfRenderer.PdfRenderTask d = renderer.openDocument("dedication_pop_up", first.getAbsolutePath());
        d.close(true);
        assertFalse(b.isClosed());
        assertNotSame(d, renderer.getRenderTask("dedication_pop_up", first.getAbsolutePath()));
    }

    @Test
    public void aMissingOrBrokenFileOpensNothing() throws Exception {
        PdfRenderer renderer = new PdfRenderer(RuntimeEnvironment.getApplication());
        assertNull(renderer.openDocument("vilna_pdf", new File(folder.getRoot(), "none.pdf").getAbsolutePath()));
        File junk = folder.newFile("junk.pdf");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a pdf".getBytes(StandardCharsets.ISO_8859_1));
        }
        assertNull(renderer.openDocument("vilna_pdf", junk.getAbsolutePath()));
    }
}
