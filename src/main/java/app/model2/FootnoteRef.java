/*
 * Plain data holder for one link on a page. TalmudParser fills the public fields from the page
 * XML, and reader code later sets the screen-side ids and the highlighted state. The rectangles
 * arrive in one call to setRects, which replaces the list and the count together.
 */
package app.model2;

import app.data.TalmudParser;

import java.util.ArrayList;

/**
 * A link read from a page's XML by TalmudParser (a footnote, commentary or cross reference):
 * its target (rid/id), kind and the attributes of an external reference, plus its rectangles on
 * the page image.
 */
public class FootnoteRef {
    public String id;
    public String rid;
    public String kind;
    public String type;
    public String refType;
    public String targetId;
    public String phraseId;
    public String uri;
    public String linkType;
    public String refine;
    public String verified;
    public String lid;
    public String category;
    public String rxmlPage;
    public String rxmlPagePrefix;
    public String location;
    public String book;
    public boolean bookExists;
    public boolean linksEnabled;
    public String idFormat;
    public boolean unresolved;
    public String contentType;
    public String verseId;
    /* Reader-side: ids the popups resolve the link by, and its state on screen */
    public String refId;
    public String altId;
    public String targetKey;
    public String anchor;
    public String label;
    public String language;
    public String relation;
    public String role;
    public String style;
    public String text;
    public String commentaryId;
    public String translationId;
    public String highlightId;
    public String engId;
    public boolean highlighted;
    /**
     * Starts as an empty list, so a ref that never gets setRects has no rectangles rather than a
     * null list.
     */
    public ArrayList rects = new ArrayList();
    public int rectCount;

    public void setRects(TalmudParser.RectList rectList) {
        this.rects = rectList.getRects();
        // The count comes from the RectList's own count field, not from the size of the list.
        this.rectCount = rectList.count;
    }
}
