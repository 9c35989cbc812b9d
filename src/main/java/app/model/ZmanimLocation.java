/*
 * Model for a location record with coordinates, altitude, names, a time zone, a time offset and
 * further string fields. writeFields and readFields list the same thirteen keys in the same order
 * after the base fields, so a written value reads back into the same field, and a new field must
 * be added to both.
 */
package app.model;

import app.db.BaseModel;
import app.db.TypedReader;
import app.db.TypedWriter;

public class ZmanimLocation extends BaseModel {
    public String id;
    public Integer locationId;
    public String zmanimId;
    public Double lat;
    public Double lon;
    public Double altitude;
    public String locationName;
    public String hebrewName;
    public String timeZone;
    public String days;
    public String nextSend;
    public String englishName;
    public Integer timeOffset;

    @Override
    protected void writeFields(TypedWriter writer) {
        super.writeFields(writer);
        writer.writeString("id", id);
        // location_id goes through putInteger while time_offset uses writeInteger, the same split
        // used for _id in the other models.
        writer.putInteger("location_id", locationId);
        writer.writeString("zmanim_id", zmanimId);
        writer.writeDouble("lat", lat);
        // Longitude is stored under the key "long", matching readFields, not under the field's own
        // name.
        writer.writeDouble("long", lon);
        writer.writeDouble("altitude", altitude);
        writer.writeString("location_name", locationName);
        writer.writeString("englishName", englishName);
        writer.writeString("hebrewName", hebrewName);
        writer.writeInteger("time_offset", timeOffset);
        writer.writeString("time_zone", timeZone);
        writer.writeString("days", days);
        writer.writeString("next_send", nextSend);
    }

    @Override
    protected void readFields(TypedReader reader) {
        super.readFields(reader);
        id = reader.readString("id");
        locationId = reader.readInteger("location_id");
        zmanimId = reader.readString("zmanim_id");
        lat = reader.readDouble("lat");
        lon = reader.readDouble("long");
        altitude = reader.readDouble("altitude");
        locationName = reader.readString("location_name");
        englishName = reader.readString("englishName");
        hebrewName = reader.readString("hebrewName");
        timeOffset = reader.readInteger("time_offset");
        timeZone = reader.readString("time_zone");
        days = reader.readString("days");
        nextSend = reader.readString("next_send");
    }
}
