/*
 * Maps one key/value row to and from the database through the BaseModel and Persistable hooks.
 * readFields pulls the _id, key and value columns, while toContentValues writes only key and
 * value, so the row id is never written from here. The id setters let the persistence code record
 * the row's id, and the save hooks are left empty because nothing else has to happen around a
 * save.
 */
package app.model2;

import android.content.ContentValues;
import android.content.Context;

import app.db.BaseModel;
import app.db.ModelDbHelper;
import app.db.TypedReader;

/**
 * One row of dormedex.db's user_information table: a value the server reported under a key
 * (such as "serverCheckDate"), saved and read by LibraryDataStore.saveUserInfo/getUserInfoValue.
 */
public class UserInfo extends BaseModel implements ModelDbHelper.Persistable {
    public Integer rowId;
    public String key;
    public String value;

    public UserInfo() {
    }

    public UserInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    protected void readFields(TypedReader reader) {
        super.readFields(reader);
        rowId = reader.readInteger("_id");
        key = reader.readString("key");
        value = reader.readString("value");
    }

    @Override
    public Integer getId() {
        return rowId;
    }

    @Override
    public void setId(Integer i) {
        rowId = i;
    }

    @Override
    public void setRowId(Long l) {
        // The Long row id is narrowed with intValue, keeping its low 32 bits; null clears the id.
        rowId = l == null ? null : l.intValue();
    }

    @Override
    public ContentValues toContentValues(Context context) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    @Override
    public void beforeSave(Context context) {
    }

    @Override
    public void afterSave(Context context) {
    }
}
