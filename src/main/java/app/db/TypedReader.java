/*
 * Abstract typed reads by field name, where each read returns null when the value is absent. The
 * get helpers for boolean, double, float and long turn that null into a caller-given default, as
 * GeoLocation does for its flags. Integers and strings have no such helper, so callers handle null
 * themselves.
 */
package app.db;

public abstract class TypedReader {
    public abstract Boolean readBoolean(String name);

    public boolean getBoolean(String name, boolean defaultValue) {
        Boolean value = readBoolean(name);
        return value != null ? value : defaultValue;
    }

    public abstract Double readDouble(String name);

    public double getDouble(String name, double defaultValue) {
        Double value = readDouble(name);
        return value != null ? value : defaultValue;
    }

    public abstract Float readFloat(String name);

    public float getFloat(String name, float defaultValue) {
        Float value = readFloat(name);
        return value != null ? value : defaultValue;
    }

    public abstract Integer readInteger(String name);

    public abstract Long readLong(String name);

    public long getLong(String name, long defaultValue) {
        Long value = readLong(name);
        return value != null ? value : defaultValue;
    }

    public abstract String readString(String name);
}
