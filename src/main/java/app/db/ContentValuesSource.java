/*
 * Adapts an Android ContentValues map to typed reads and writes of fields by name, working
 * directly on the map passed in. Numeric and string reads use the map's typed getters, while
 * booleans fall back to matching the value's text.
 */
package app.db;

import R.AppUtils;

import android.content.ContentValues;
import android.content.Context;

public class ContentValuesSource extends TypedWriter {

	private final ContentValues values;
	private final Context context;
	
	public ContentValuesSource(ContentValues values, Context context) {
		this.values = values;
		this.context = context;
	}
	
	@Override
	public Boolean readBoolean(String fieldName) { 
		Boolean result = values.getAsBoolean(fieldName);
		// When getAsBoolean yields null but the key has a string form, that text decides: "true",
		// "1" or "Y" give true, and any other text such as "yes" gives false; an absent key or
		// null entry stays null.
		if (result == null) {
			String strValue = readString(fieldName);
			if (strValue != null) {
				result = AppUtils.nullSafeEquals(strValue, "true") || AppUtils.nullSafeEquals(strValue, "1") || AppUtils.nullSafeEquals(strValue, "Y");
			}
		}
		return result;
	}
	
	@Override
	public Double readDouble(String fieldName) { return values.getAsDouble(fieldName); }
	
	@Override
	public Float readFloat(String fieldName) { return values.getAsFloat(fieldName); }
	
	@Override
	public Integer readInteger(String fieldName) { return values.getAsInteger(fieldName); }
	
	@Override
	public Long readLong(String fieldName) { return values.getAsLong(fieldName); }
	
	@Override
	public String readString(String fieldName) { return values.getAsString(fieldName); }
	
	@Override
	public void writeBoolean(String fieldName, Boolean fieldValue) {
		if (fieldValue == null) {
			values.putNull(fieldName);
		} else {
			// Booleans are stored as the integers 1 and 0, e.g. true is put as 1.
			values.put(fieldName, (fieldValue ? 1 : 0));
		}
	}
	
	@Override
	public void writeDouble(String fieldName, Double fieldValue) {
		if (fieldValue == null) {
			values.putNull(fieldName);
		} else {
			values.put(fieldName, fieldValue);
		}
	}
	
	@Override
	public void writeInteger(String fieldName, Integer fieldValue) {
		if (fieldValue == null) {
			// A null "_id" drops the key instead of storing an explicit null, so the map then has
			// no id entry at all; other fields keep a null entry.
			if(AppUtils.nullSafeEquals(fieldName, "_id")) {
				values.remove(fieldName);
			} else {
				values.putNull(fieldName);
			}
		} else {
			values.put(fieldName, fieldValue);
		}
	}
	
	@Override
	public void writeString(String fieldName, String fieldValue) {
		if (fieldValue == null) {
			// Same "_id" rule as writeInteger.
			if(AppUtils.nullSafeEquals(fieldName, "_id")) {
				values.remove(fieldName);
			} else {
				values.putNull(fieldName);
			}
		} else {
			values.put(fieldName, fieldValue);
		}
	}
	
	
	public ContentValues getContentValues() { return values; }
	
}
