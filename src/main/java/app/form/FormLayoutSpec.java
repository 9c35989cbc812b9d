/*
 * Holds the root section's title as either a string resource id or literal text. Each setter
 * clears the other, and FormBuilder.getRootSection reads them.
 */
package app.form;

/**
 * What the builder shows around its rows: the title of the root section.
 */
public class FormLayoutSpec {
    private int titleRes;
    private CharSequence title;

    public int getTitleRes() {
        return titleRes;
    }

    public FormLayoutSpec setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        // Example: setTitle("A") followed by setTitleRes(r) leaves the title null, so the resource
        // is used.
        this.title = null;
        return this;
    }

    public CharSequence getTitle() {
        return title;
    }

    public FormLayoutSpec setTitle(CharSequence title) {
        this.title = title;
        this.titleRes = 0;
        return this;
    }
}
