/*
 * A plain holder with public mutable fields and no logic; builders set them directly, and any
 * field, bounds included, may stay null.
 */
package app.model2;

/**
 * A single word of a page (TalmudParser's &lt;w&gt;): its id, text, type, the phrase and section
 * it belongs to, and its rectangle on the page image.
 */
public class PopUpStyle {
    public String id;
    public String text;
    public String type;
    public String phraseId;
    public String sectionId;
    /** The word's id in the paired (translation) text, when it has one. */
    public String secondaryId;
    public PhraseBounds bounds;
}
