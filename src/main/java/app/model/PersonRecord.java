/*
 * Holds a person's first name, mother's name and gender with sync bookkeeping, loaded from server
 * JSON or a local row and written in the local column layout. readFields chooses its keys by
 * whether the reader is a JsonSource, and writeFields mirrors the local keys. getDisplayName joins
 * the first and mother's names with a gendered connector chosen by the script of the first
 * character and by Yahrzeit use.
 */
package app.model;

import app.db.BaseModel;
import app.db.JsonSource;
import app.db.ModelDbHelper;
import app.db.ModelIdHelper;
import app.db.TypedReader;
import app.db.TypedWriter;

import R.DateFormats;

import java.util.Date;

public class PersonRecord extends BaseModel implements ModelDbHelper.Persistable {
    public Integer id;
    public String firstName;
    public String motherName;
    public String gender;
    public String dateModified;
    public String dateLastSynced;
    public Boolean syncStatus;
    public Boolean isDeleted;
    public String guid;
    public Boolean isPublic;

    @Override
    public void setRowId(Long rowId) {
        ModelIdHelper.setRowId(this, rowId);
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    protected void writeFields(TypedWriter writer) {
        super.writeFields(writer);
        // Keys mirror the non-JSON branch of readFields so a written row reads back into the same
        // fields.
        writer.putInteger("_id", id);
        writer.writeString("firstName", firstName);
        writer.writeString("motherName", motherName);
        writer.writeString("gender", gender);
        writer.writeString("dateModified", dateModified);
        writer.writeBoolean("isDeleted", isDeleted);
        writer.writeBoolean("isPublic", isPublic);
        writer.writeString("dateModified", dateModified);
        writer.writeString("dateLastSynced", dateLastSynced);
        writer.writeString("GUID", guid);
        writer.writeBoolean("syncStatus", syncStatus);
    }

    @Override
    protected void readFields(TypedReader reader) {
        super.readFields(reader);
        if (reader instanceof JsonSource) {
            firstName = reader.readString("first_name");
            motherName = reader.readString("mothers_name");
            gender = reader.readString("gender");
            dateModified = reader.readString("date_modified");
            // A missing is_deleted counts as not deleted and a missing isPublic as public, through
            // the defaults passed to getBoolean.
            isDeleted = reader.getBoolean("is_deleted", false);
            isPublic = reader.getBoolean("isPublic", true);
            dateModified = reader.readString("date_modified");
            // Not taken from the server: the sync time is stamped as the current moment, formatted
            // in UTC.
            dateLastSynced = DateFormats.utcDateTimeFormat().format(new Date());
            // The server's id becomes the GUID; the local _id is left unset on this path.
            guid = reader.readString("id");

            syncStatus = false;
        } else {
            id = reader.readInteger("_id");
            firstName = reader.readString("firstName");
            motherName = reader.readString("motherName");
            gender = reader.readString("gender");
            dateModified = reader.readString("dateModified");
            isDeleted = reader.readBoolean("isDeleted");
            isPublic = reader.readBoolean("isPublic");
            dateModified = reader.readString("dateModified");
            dateLastSynced = reader.readString("dateLastSynced");
            guid = reader.readString("GUID");
            syncStatus = reader.readBoolean("syncStatus");
        }
    }

    /**
     * Returns "" for a null or empty first name; otherwise "first connector mother", e.g. "Moshe",
     * "M", "Sarah" gives "Moshe Ben Sarah".
     */
    public String getDisplayName(boolean forYahrzeit) {
        if (firstName == null || firstName.length() == 0) {
            return "";
        }
        String benOrBat;
        // Basic Latin letters all lie below '{' (0x7B) while Hebrew letters lie far above, so the
        // first character alone picks the language.
        if (firstName.charAt(0) < '{') {
            // we assume: if the character is less than the char '{' then the string is English.
            if (forYahrzeit) {
                // Any gender other than "M" gets the female form, which is "Bas" for Yahrzeit use
                // and "Bat" otherwise.
                benOrBat = gender.equals("M") ? "Ben" : "Bas";
            } else {
                benOrBat = gender.equals("M") ? "Ben" : "Bat";
            }

        } else {
            // Hebrew names get Hebrew connectors whatever forYahrzeit is.
            benOrBat = gender.equals("M") ? "בן" : "בת";
        }

        String partialName = firstName + " " + benOrBat + " " + motherName;
        return partialName;
    }
}
