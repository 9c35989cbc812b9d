package app.model2;

import android.graphics.RectF;

import java.util.ArrayList;

public class PhraseBounds {
    public String text;
    public ArrayList segments;
    public float top;
    public float right;
    public float left;
    public float bottom;
    public String color;
    public String note;
    public Integer colorId;
    public Float opacity;
    public Boolean underlined;
    /** Corners on the page image as read from "[x1,y1,x2,y2]" coordinates. */
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    /** Position among a phrase's rectangles that extend it to the right (TalmudParser.RectList). */
    public int order;
    /** The phrase a rectangle is drawn for, as the highlighter copies it in. */
    public String phraseId;
    public String highlightId;
    public String phraseType;
    public ArrayList refs;
    /** PDF view: where a word's row is cut off by the next word on the line (computed there), the
        owner of a link rectangle (its URI) and links to content that is not on the device. */
    public Float segmentEndX;
    public String ownerId;
    public Boolean unavailable;

    /**
     * A new RectF is built on each call, so changing it leaves these fields untouched.
     */
    public RectF getBounds() {
        return new RectF(this.left, this.top, this.right, this.bottom);
    }
}
