/*
 * Adds typed writes by field name to a reader, so one adapter serves both directions. The put
 * helpers only forward to the matching write method, and doubles have no put helper.
 */
package app.db;

public abstract class TypedWriter extends TypedReader {
    public abstract void writeBoolean(String name, Boolean value);

    public void putBoolean(String name, Boolean value) {
        writeBoolean(name, value);
    }

    public abstract void writeDouble(String name, Double value);

    public abstract void writeInteger(String name, Integer value);

    public void putInteger(String name, Integer value) {
        writeInteger(name, value);
    }

    public abstract void writeString(String name, String value);

    public void putString(String name, String value) {
        writeString(name, value);
    }
}
