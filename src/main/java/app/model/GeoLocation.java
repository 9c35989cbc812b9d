/*
 * Read-only model holding a float position and the operating system that reported it, filled by
 * readFields from a TypedReader after the base fields.
 */
package app.model;

import app.db.BaseModel;
import app.db.TypedReader;

public class GeoLocation extends BaseModel {
    public OperatingSystem os;
    public Float longitude;
    public Float latitude;

    @Override
    protected void readFields(TypedReader reader) {
        super.readFields(reader);

        longitude = reader.readFloat("longitude");
        latitude = reader.readFloat("latitude");
        // Any os string other than "android" or "dormedex" is treated as ios.
        switch (reader.readString("os")) {
            case "android":
                os = OperatingSystem.android;
                break;
            case "dormedex":
                os = OperatingSystem.dormedex;
                break;
            default:
                os = OperatingSystem.ios;
        }
    }

    /**
     * readFields yields only these three values, with ios as the fallback.
     */
    public enum OperatingSystem {
        ios, android, dormedex
    }
}
