/*
 * Open closes any earlier file first and then keeps what PdfFile.read parsed; every query looks
 * that result up, so a closed or unopened document answers 0 or null instead of failing.
 */
package com.radaee.pdf;

import java.io.File;

/**
 * STAND-IN for the Radaee PDF SDK (com.radaee.pdf, a commercial native PDF renderer that can't be
 * had here). Same names as the real API, only the members the app's wrapper rendering.PdfRenderer
 * calls. It does not draw PDF content: it reads the file's page tree for the page count and sizes
 * and the link annotations whose rectangles and URIs it can read (PdfFile), and a rendered page
 * is a blank white page (Page.RenderToBmp).
 */
public class Document {
    private PdfFile file;

    public Document() {
    }

    /**
     * Opens the PDF at path; the password is ignored. Returns 0 when opened, -3 for a file that is
     * not a readable PDF and -10 when the file can't be read, as the real SDK does.
     */
    public int Open(String path, String password) {
        Close();
        if (path == null)
            return -10;
        File f = new File(path);
        if (!f.isFile() || !f.canRead())
            return -10;
        try {
            PdfFile parsed = PdfFile.read(f);
            if (parsed.pageCount() == 0)
                return -3;
            file = parsed;
            return 0;
        } catch (Exception e) {
            return -3;
        }
    }

    public boolean IsOpened() {
        return file != null;
    }

    public int GetPageCount() {
        return file == null ? 0 : file.pageCount();
    }

    /** The page's width in PDF units (its crop or media box, turned by /Rotate); 0 if none. */
    public float GetPageWidth(int pageno) {
        PdfFile.PageInfo p = page(pageno);
        return p == null ? 0 : p.width;
    }

    public float GetPageHeight(int pageno) {
        PdfFile.PageInfo p = page(pageno);
        return p == null ? 0 : p.height;
    }

    /** The page, or null when the number is out of range or the document is closed. */
    public Page GetPage(int pageno) {
        PdfFile.PageInfo p = page(pageno);
        return p == null ? null : new Page(p);
    }

    public void Close() {
        file = null;
    }

    private PdfFile.PageInfo page(int pageno) {
        if (file == null || pageno < 0 || pageno >= file.pageCount())
            return null;
        return file.page(pageno);
    }
}
