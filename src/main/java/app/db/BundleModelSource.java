/*
 * Adapts a Bundle to TypedWriter so models can be written to it and read back from it, as
 * BaseModel.toBundle and fromBundle do. Every write of null removes the key, and every read of an
 * absent key returns null, so a null field survives a round trip.
 */
package app.db;

import android.os.Bundle;

public class BundleModelSource extends TypedWriter {
    private final Bundle bundle;

    public BundleModelSource(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The containsKey check gives null for a missing key instead of the getter's primitive
     * default, such as false or 0.
     */
    public Boolean readBoolean(String fieldName) {
        return !this.bundle.containsKey(fieldName) ? null : this.bundle.getBoolean(fieldName);
    }

    public Double readDouble(String fieldName) {
        return !this.bundle.containsKey(fieldName) ? null : this.bundle.getDouble(fieldName);
    }

    public Float readFloat(String fieldName) {
        return !this.bundle.containsKey(fieldName) ? null : this.bundle.getFloat(fieldName);
    }

    public Integer readInteger(String fieldName) {
        return !this.bundle.containsKey(fieldName) ? null : this.bundle.getInt(fieldName);
    }

    public Long readLong(String fieldName) {
        return !this.bundle.containsKey(fieldName) ? null : this.bundle.getLong(fieldName);
    }

    public String readString(String fieldName) {
        return !this.bundle.containsKey(fieldName) ? null : this.bundle.getString(fieldName);
    }

    public void writeBoolean(String fieldName, Boolean value) {
        if (value == null) {
            this.bundle.remove(fieldName);
        } else {
            this.bundle.putBoolean(fieldName, value);
        }
    }

    public void writeDouble(String fieldName, Double value) {
        if (value == null) {
            this.bundle.remove(fieldName);
        } else {
            this.bundle.putDouble(fieldName, value);
        }
    }

    public void writeInteger(String fieldName, Integer value) {
        if (value == null) {
            this.bundle.remove(fieldName);
        } else {
            this.bundle.putInt(fieldName, value);
        }
    }

    public void writeString(String fieldName, String value) {
        if (value == null) {
            this.bundle.remove(fieldName);
        } else {
            this.bundle.putString(fieldName, value);
        }
    }

    /**
     * Returns the same Bundle given to the constructor, now holding any writes made.
     */
    public Bundle getBundle() {
        return this.bundle;
    }
}
