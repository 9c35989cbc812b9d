/*
 * Converts between Android Bundles and org.json objects in both directions, recursing into nested
 * Bundles and JSONObjects so that a tree of values is carried over. The two conversions are not
 * exact inverses: a Float comes back as a double, a JSONArray or an unknown value comes back as
 * text, and a JSON null comes back as a null string entry. The string readers share one rule: a
 * missing key, a null key and JSON null all give the caller's default.
 */
package R;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * org.json helpers: null-safe string reads, and Bundle <-> JSONObject conversion for plain
 * values (strings, numbers, booleans, nested bundles; other values are stored as their text).
 */
public abstract class BundleJsonUtils {

    /**
     * The value as text, or null when the object is null or the key is missing or JSON null
     * (unlike JSONObject.optString, which gives "" or "null").
     */
    public static String optString(JSONObject json, String key) {
        return optStringOrDefault(json, key, null);
    }

    public static String optStringOrDefault(JSONObject json, String key, String defaultValue) {
        // Checked before optString because optString would turn JSON null into the text "null".
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        // Values that are not strings come back as their text; for example, 5 gives "5".
        return json.optString(key, defaultValue);
    }

    /** Null for a null bundle. */
    public static JSONObject bundleToJson(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            try {
                // A key stored with null is still written, as JSONObject.NULL, so the key survives
                // the conversion.
                if (value == null) {
                    json.put(key, JSONObject.NULL);
                } else if (value instanceof Bundle) {
                    json.put(key, bundleToJson((Bundle) value));
                } else if (value instanceof String || value instanceof Boolean || value instanceof Integer
                        || value instanceof Long || value instanceof Double) {
                    json.put(key, value);
                } else if (value instanceof Float) {
                    // Float is widened to double because org.json keeps floating values as
                    // doubles.
                    json.put(key, ((Float) value).doubleValue());
                } else {
                    // Any other value, such as an array or a Parcelable, is kept only as
                    // String.valueOf text and cannot be read back as its original type.
                    json.put(key, String.valueOf(value));
                }
            } catch (JSONException e) {
                // JSONObject.put throws for non-finite doubles. Such a key is logged and left out,
                // and the rest of the bundle is still converted.
                AppLog.logException(e);
            }
        }
        return json;
    }

    /** Null for a null object. Nested objects become nested bundles, arrays their JSON text. */
    public static Bundle jsonToBundle(JSONObject json) {
        if (json == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // Both a Java null and JSONObject.NULL become a null string, so the key still exists
            // in the Bundle.
            if (value == null || value == JSONObject.NULL) {
                bundle.putString(key, null);
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, jsonToBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                bundle.putString(key, value.toString());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                // Any other Number, such as a double or a BigDecimal, ends up as a double.
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
