/*
 * An immutable form field holding the name and value it was built with; ParamEncoder writes a null
 * value as an empty string.
 */
package app.style;

public class FormParam implements FormField {
    private final String name;
    private final String value;

    public FormParam(String str, String str2) {
        this.name = str;
        this.value = str2;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
