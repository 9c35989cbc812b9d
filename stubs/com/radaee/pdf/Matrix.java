/*
 * Page.RenderToBmp maps the page corners through this: with sy -2 and dy 1584, page y 792 goes to
 * pixel 0 and y 0 to pixel 1584.
 */
package com.radaee.pdf;

/**
 * STAND-IN for the Radaee PDF SDK's com.radaee.pdf.Matrix (a commercial PDF renderer that is not
 * served here; see Document). Same names as the real API, only the members this app calls: the
 * transform from PDF page units (y up) to bitmap pixels, x' = sx * x + dx, y' = sy * y + dy.
 */
public class Matrix {
    final float sx;
    final float sy;
    final float dx;
    final float dy;

    public Matrix(float sx, float sy, float dx, float dy) {
        this.sx = sx;
        this.sy = sy;
        this.dx = dx;
        this.dy = dy;
    }

    /** Frees the native matrix in the real SDK; nothing to free here. */
    public void Destroy() {
    }

    float mapX(float x) {
        return sx * x + dx;
    }

    float mapY(float y) {
        return sy * y + dy;
    }
}
