/*
 * Reads and writes typed fields on a Gson JsonObject held by reference. A missing key or JSON null
 * reads as null, and so does a value that cannot be converted to the requested type, because
 * conversion exceptions are caught and dropped; only readString logs them. Writes go through
 * addProperty, which replaces any existing value and stores a null argument as JSON null.
 */
package app.db;

import R.AppLog;
import R.AppUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonObjectSource extends TypedWriter
{
    private JsonObject json;

    public JsonObjectSource(JsonObject json)
    {
        this.json = json;
    }

    @Override
    public Boolean readBoolean(String fieldName)
    {
        // Unlike the numeric reads, a present value reads as null only when it is JSON null: its
        // string form is matched first, so 1 or "Y" gives true, and any other text, e.g. "no" or a
        // nested object's JSON, gives false.
        if (!json.has(fieldName)) return null;

        Boolean result = null;

        String strValue = readString(fieldName);
        if (strValue != null) {
            result = AppUtils.nullSafeEquals(strValue, "true") || AppUtils.nullSafeEquals(strValue, "1") || AppUtils.nullSafeEquals(strValue, "Y");
        }

        // Reached only when readString gave null without the element being JSON null; getAsBoolean
        // is then tried, and if it fails the false default below applies.
        if(result == null)
        {
            try {
                JsonElement jsonElement = json.get(fieldName);
                if (jsonElement.isJsonNull()) return null;
                result = jsonElement.getAsJsonPrimitive().getAsBoolean();
            } catch (Exception e) {}
        }

        if(result == null) result = false;

        return result;
    }

    @Override
    public Double readDouble(String fieldName)
    {
        if (!json.has(fieldName)) return null;

        Double result = null;

        try
        {
            JsonElement jsonElement = json.get(fieldName);
            if (jsonElement.isJsonNull()) return null;
            result = jsonElement.getAsJsonPrimitive().getAsDouble();
        }
        catch(Exception e) {}

        return result;
    }

    @Override
    public Float readFloat(String fieldName)
    {
        if (!json.has(fieldName)) return null;

        Float result = null;

        try
        {
            JsonElement jsonElement = json.get(fieldName);
            if (jsonElement.isJsonNull()) return null;
            result = jsonElement.getAsJsonPrimitive().getAsFloat();
        }
        catch(Exception e) {}
        return result;
    }

    @Override
    public Integer readInteger(String fieldName)
    {
        if (!json.has(fieldName)) return null;

        Integer result = null;

        try
        {
            JsonElement jsonElement = json.get(fieldName);
            if (jsonElement.isJsonNull()) return null;
            // getAsInt truncates a JSON number, e.g. 2.7 gives 2, but parses a string strictly, so
            // "2.7" throws and reads as null.
            result = jsonElement.getAsJsonPrimitive().getAsInt();
        }
        catch(Exception e) {}
        return result;
    }

    @Override
    public Long readLong(String fieldName) {
        if (!json.has(fieldName)) return null;

        Long result = null;

        try
        {
            JsonElement jsonElement = json.get(fieldName);
            if (jsonElement.isJsonNull()) return null;
            result = jsonElement.getAsJsonPrimitive().getAsLong();
        }
        catch(Exception e) {}
        return result;
    }

    @Override
    public String readString(String fieldName) {
        if (!json.has(fieldName)) return null;

        String result = null;

        try
        {
            JsonElement jsonElement = json.get(fieldName);
            if (jsonElement.isJsonNull()) return null;
            // Objects and arrays come back as their JSON text and primitives through getAsString,
            // so the number 5 reads as "5".
            if (jsonElement.isJsonObject()) return jsonElement.getAsJsonObject().toString();
            if (jsonElement.isJsonArray()) return jsonElement.getAsJsonArray().toString();
            return jsonElement.getAsJsonPrimitive().getAsString();
        }
        catch(Exception e) {
            AppLog.logException(e);
        }
        return result;
    }

    @Override
    public void writeBoolean(String fieldName, Boolean fieldValue)
    {
        json.addProperty(fieldName, fieldValue);
    }

    @Override
    public void writeDouble(String fieldName, Double fieldValue)
    {
        json.addProperty(fieldName, fieldValue);
    }

    @Override
    public void writeInteger(String fieldName, Integer fieldValue)
    {
        json.addProperty(fieldName, fieldValue);
    }

    @Override
    public void writeString(String fieldName, String fieldValue)
    {
        json.addProperty(fieldName, fieldValue);
    }

}
