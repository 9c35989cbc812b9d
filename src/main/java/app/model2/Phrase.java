/*
 * Data holder for one phrase of a page. TalmudParser fills its ids, section context and text, adds
 * links through addRef or addPendingRefs, and passes its rectangles to setRects, which also
 * computes one box around them all. The other fields hold the reader's on-screen state.
 */
package app.model2;

import app.data.TalmudParser;

import java.util.ArrayList;

/**
 * A phrase of a page read by TalmudParser (a sentence, comment, elucidation or character): its
 * ids, the section/statement/header it sits in, its text, the links it carries and its
 * rectangles on the page image.
 */
public class Phrase {
    public String id;
    public String kind;
    public String type;
    public String text;
    public String rid;
    public String phraseRid;
    public String elementId;
    public String pageId;
    public String contentType;
    public String pageNumber;
    public String tractate;
    public String chapterTitle;
    public String sectionId;
    public String sectionType;
    public String sectionTypeAlias;
    public String sectionClass;
    public String statementId;
    public String statementType;
    public String statementClass;
    public String headerId;
    public boolean selected;
    /**
     * Declared before footnotes, so that field's initializer gets this same list. Both names reach
     * one ArrayList as long as neither field is reassigned.
     */
    public ArrayList refs = new ArrayList();
    public ArrayList pendingRefs = new ArrayList();
    public ArrayList boundsList = new ArrayList();
    public PhraseBounds mergedBounds;
    public int rectCount;

    /* Reader-side state: linked ids, collapse groups and highlight of the phrase on screen */
    public String phraseId;
    public String title;
    public String category;
    public String fileName;
    public String location;
    public String anchorBase;
    public String parentKey;
    public String commentId;
    public String engId;
    public String translationId;
    public String highlightId;
    public String fallbackId;
    public String collapseGroup;
    public String collapseMode;
    public String secondaryCollapseGroup;
    public String secondaryCollapseMode;
    public boolean highlighted;
    /** Set when the phrase has related content its pop-up can show and step back through. */
    public boolean hasHistory;
    public ArrayList bounds;
    /** The links TalmudParser reads into refs (footnotes among them), under the name the reader looks them up by. */
    public ArrayList footnotes = refs;
    public ArrayList words = new ArrayList();

    public void addRef(FootnoteRef ref) {
        refs.add(ref);
    }

    /** Keeps refs that belong to the phrase read next (an introduction before its phrase). */
    public void addPendingRefs(ArrayList refs) {
        if (refs != null) {
            // A null argument is ignored. The refs are appended to any already pending.
            pendingRefs.addAll(refs);
        }
    }

    /** Takes the rectangles and merges them into one bounding box (mergedBounds). */
    public void setRects(TalmudParser.RectList rectList) {
        boundsList = rectList.getRects();
        rectCount = rectList.count;
        // Reset first, so an empty RectList leaves mergedBounds null rather than keeping the old
        // box.
        mergedBounds = null;
        for (Object o : boundsList) {
            // Every element must be a PhraseBounds, or the cast throws.
            PhraseBounds b = (PhraseBounds) o;
            if (mergedBounds == null) {
                // The first rectangle is copied into a new object, so the min and max steps below
                // never change a rectangle held in boundsList.
                mergedBounds = new PhraseBounds();
                mergedBounds.x1 = b.x1;
                mergedBounds.y1 = b.y1;
                mergedBounds.x2 = b.x2;
                mergedBounds.y2 = b.y2;
            } else {
                // Example: (10,20,50,30) and (5,25,40,60) merge into (5,20,50,60).
                mergedBounds.x1 = Math.min(mergedBounds.x1, b.x1);
                mergedBounds.y1 = Math.min(mergedBounds.y1, b.y1);
                mergedBounds.x2 = Math.max(mergedBounds.x2, b.x2);
                mergedBounds.y2 = Math.max(mergedBounds.y2, b.y2);
            }
        }
    }
}
