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
    public ArrayList rects = new ArrayList();
    public int rectCount;

    public void setRects(TalmudParser.RectList rectList) {
        this.rects = rectList.getRects();
        this.rectCount = rectList.count;
    }
}
