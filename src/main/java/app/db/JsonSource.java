/*
 * Reads and writes typed fields on an org.json JSONObject held by reference. JSONObject.isNull is
 * true for both a missing key and JSON null, so either reads as null; conversion failures are
 * logged and also read as null. Writes use put, whose failures are reported instead of thrown.
 */
package app.db;

import R.AppLog;
import R.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonSource extends TypedWriter {

    private final JSONObject json;

    public JsonSource(JSONObject json) {
        this.json = json;
    }

    @Override
    public Boolean readBoolean(String fieldName) {
        if (json.isNull(fieldName)) return null;

        Boolean result = null;

        String strValue = readString(fieldName);
        if (strValue != null) {
            // optString gives the value's text, so true, 1 or "Y" read as true and any other
            // present value, e.g. 0 or "no", as false.
            result = AppUtils.nullSafeEquals(strValue, "true") || AppUtils.nullSafeEquals(strValue, "1") || AppUtils.nullSafeEquals(strValue, "Y");
        }

        if(result == null) {
            try {
                result = json.getBoolean(fieldName);
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }

        if(result == null) result = false;

        return result;
    }

    @Override
    public Double readDouble(String fieldName) {
        if (json.isNull(fieldName)) return null;

        Double result = null;

        try {
            result = json.getDouble(fieldName);
        } catch (JSONException e) {
            AppLog.logException(e);
        }

        return result;
    }

    @Override
    public Float readFloat(String fieldName) {
        if (json.isNull(fieldName)) return null;

        Double result = null;

        try {
            // The value is read as a double and then narrowed, e.g. 0.1 becomes the nearest float;
            // the null check below keeps a failed read from throwing on floatValue.
            result = json.getDouble(fieldName);
        } catch (JSONException e) {
            AppLog.logException(e);
        }

        return (result != null) ? result.floatValue() : null;
    }

    @Override
    public Integer readInteger(String fieldName) {
        if (json.isNull(fieldName)) return null;

        Integer result = null;

        try {
            // getInt also coerces numeric strings, e.g. "42" gives 42; a non-numeric value throws,
            // is logged, and reads as null.
            result = json.getInt(fieldName);
        } catch (JSONException e) {
            AppLog.logException(e);
        }

        return result;
    }

    @Override
    public Long readLong(String fieldName) {
        if (json.isNull(fieldName)) return null;

        Long result = null;

        try {
            result = json.getLong(fieldName);
        } catch (JSONException e) {
            AppLog.logException(e);
        }

        return result;
    }

    @Override
    public String readString(String fieldName) {
        if (json.isNull(fieldName)) return null;

        String result = json.optString(fieldName);

        return result;
    }

    @Override
    public void writeBoolean(String fieldName, Boolean fieldValue) {
        try {
            // A boxed argument selects put(String, Object), and passing null there removes the key
            // instead of storing a value.
            json.put(fieldName, fieldValue);
        } catch (Exception e) {
            AppLog.reportException(e, true);
        }
    }

    @Override
    public void writeDouble(String fieldName, Double fieldValue) {
        try {
            // As a Number, a NaN or infinite double is rejected with a JSONException, which is
            // reported here.
            json.put(fieldName, fieldValue);
        } catch (Exception e) {
            AppLog.reportException(e, true);
        }
    }

    @Override
    public void writeInteger(String fieldName, Integer fieldValue) {
        try {
            json.put(fieldName, fieldValue);
        } catch (Exception e) {
            AppLog.reportException(e, true);
        }
    }

    @Override
    public void writeString(String fieldName, String fieldValue) {
        try {
            json.put(fieldName, fieldValue);
        } catch (Exception e) {
            AppLog.reportException(e, true);
        }
    }

    /**
     * Returns the nested object for the key, or null when the key is missing or holds anything
     * other than an object.
     */
    public JSONObject getJSONObject(String fieldName) {
        return json.optJSONObject(fieldName);
    }

}
