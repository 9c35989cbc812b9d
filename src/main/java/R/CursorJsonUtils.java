/*
 * Gson-based conversions between JSON and app data: member reads that tolerate null, a snapshot of
 * one Cursor row, and list serialising in which any Gson failure becomes a logged null.
 * cursorToJson reads only the row the cursor is on, so the caller positions the cursor and calls
 * again for each row.
 */
package R;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson helpers: null-safe reads, cursor rows as JSON objects, list (de)serialisation.
 */
public abstract class CursorJsonUtils {

    /** The member as text; null when the object is null or the member is missing or JSON null. */
    public static String getStringOrNull(JsonObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // A primitive comes back unquoted. An object or array member comes back as its JSON text
        // instead of failing.
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        return element.toString();
    }

    /** The cursor's current row, one member per column with its SQLite type. Null for null. */
    public static JsonObject cursorToJson(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            // The JSON type follows the SQLite type stored in this row, not the column's declared
            // type.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    // Gson's JsonObject.add stores a null element as JsonNull, so the column name
                    // is still present.
                    json.add(name, null);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    // Every integer is read as a long, so large ids are not truncated.
                    json.addProperty(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    json.addProperty(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    // Blob bytes are kept as Base64 without line breaks so that they fit in a JSON
                    // string.
                    json.addProperty(name, android.util.Base64.encodeToString(cursor.getBlob(i), android.util.Base64.NO_WRAP));
                    break;
                default:
                    json.addProperty(name, cursor.getString(i));
                    break;
            }
        }
        return json;
    }

    /** JSON text of the value; null for null or when Gson fails. */
    public static String toJsonOrNull(Gson gson, Object value) {
        if (value == null) {
            return null;
        }
        try {
            return gson.toJson(value);
        } catch (RuntimeException e) {
            AppLog.logException(e);
            return null;
        }
    }

    /** A JSON array as a list of itemClass; null for empty or unreadable text. */
    public static <T> List<T> fromJsonList(Gson gson, Class<T> itemClass, String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            // The element type is built at run time because List<T> loses T to erasure. The text
            // "[]" yields an empty list, not null.
            return gson.fromJson(json, TypeToken.getParameterized(List.class, itemClass).getType());
        } catch (JsonParseException e) {
            AppLog.logException(e);
            return null;
        }
    }
}
