/*
 * Builds one Gson on the first getGson call and returns that same instance afterwards; IDENTITY
 * keeps Java field names unchanged as JSON keys.
 */
package app.style;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class GsonHolder {
    private static Gson gson;

    private static void createGson() {
        gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
    }

    public static Gson getGson() {
        if (gson == null) {
            createGson();
        }
        return gson;
    }
}
