/*
 * A plain filter option holding a value and a label, given either as text or as a string resource.
 */
package app.form;

import android.content.Context;

public class Option implements FilterOption {
    private String value;
    private String label;
    private int labelRes;

    /**
     * The value doubles as the label.
     */
    public Option(String value) {
        labelRes = -1;
        this.value = value;
        this.label = value;
    }

    public Option(String value, String label) {
        this.value = value;
        this.label = label;
        labelRes = -1;
    }

    public Option(String value, int labelRes) {
        this.value = value;
        this.label = null;
        this.labelRes = labelRes;
    }

    @Override
    public String getSubtitle(Context context) {
        return SpinnerItemUtil.getDisplayText(this, context);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getLabel(Context context) {
        // Only a positive resource id is looked up; the -1 set by the text constructors falls back
        // to the stored label.
        return labelRes > 0 ? context.getString(labelRes) : label;
    }
}
