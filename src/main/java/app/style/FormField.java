/*
 * A name and value pair that is read as one form field.
 */
package app.style;

public interface FormField {
    String getName();

    String getValue();
}
