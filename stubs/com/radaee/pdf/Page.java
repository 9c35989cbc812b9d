/*
 * Each GetAnnot call wraps the page's link anew and GetRect returns a copy, so callers can change
 * the array without altering the page.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * STAND-IN for the Radaee PDF SDK's com.radaee.pdf.Page (see Document). Same names as the real
 * API, only the members the app calls. Rendering draws a blank white page where the matrix puts
 * it; the annotations are the link annotations read from the file (none when it has no link
 * rectangles the stand-in can read).
 */
public class Page {
    private final PdfFile.PageInfo info;

    Page(PdfFile.PageInfo info) {
        this.info = info;
    }

    /** Loads the page's objects before annotations are read; kept for the real SDK's order. */
    public void ObjsStart() {
    }

    public int GetAnnotCount() {
        return info.links.size();
    }

    public Annotation GetAnnot(int index) {
        if (index < 0 || index >= info.links.size())
            return null;
        return new Annotation(info.links.get(index));
    }

    /**
     * Draws the page into bmp through mat: a white rectangle over the page's area (the stand-in
     * does not draw the page's content). Returns false when there is nothing to draw into.
     */
    public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
        if (bmp == null || mat == null || bmp.isRecycled() || !bmp.isMutable())
            return false;
        float x0 = mat.mapX(0), x1 = mat.mapX(info.width);
        float y0 = mat.mapY(0), y1 = mat.mapY(info.height);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Only the page area is painted; bitmap pixels outside it keep their old values.
        new Canvas(bmp).drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), paint);
        return true;
    }

    /** Frees the native page in the real SDK; nothing to free here. */
    public void Close() {
    }

    /**
     * A link annotation: its rectangle in PDF units [left, bottom, right, top] (y up, from the
     * page's lower left corner) and the URI of its action, if it has one.
     */
    public class Annotation {
        private final PdfFile.Link link;

        Annotation(PdfFile.Link link) {
            this.link = link;
        }

        public float[] GetRect() {
            return link.rect.clone();
        }

        public String GetURI() {
            return link.uri;
        }
    }
}
