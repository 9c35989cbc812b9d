/*
 * Sends one geo_search request through CloudSync.postCall and turns the reply into GeoLocation
 * objects. search builds indexed form fields, and the response callback runs parse and then calls
 * exactly one of the SearchCallback methods. parse never throws and never returns null, so every
 * failure shows up as an empty list.
 */
package api;

import android.content.Context;

import app.location.GeoLocation;
import app.sync.CloudSync;
import app.sync.HttpRequest;
import com.zenrirex.web.ApiClient;
import com.zenrirex.web.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import R.AppLog;

/**
 * Place search on the siddur server (CloudSync's client): POST geo_search with the search terms,
 * the device's country and language. The reply's data is an array of GeoNames-shaped places
 * (name, adminCode1, zip, countryCode, lat, lng, elevation, timezone.timeZoneId), each read by
 * GeoLocation.fromJson.
 */
public final class GeoSearch {

    public interface SearchCallback {
        /** Called on the main thread with a non-empty List of GeoLocation. */
        void onSuccess(Object result);

        /** Called on the main thread when nothing matched or the call failed. */
        void onNoResults();
    }

    private GeoSearch() {
    }

    public static void search(Context context, String[] terms, String country, String language, final SearchCallback callback) {
        RequestParams params = new RequestParams();
        if (terms != null) {
            for (int i = 0; i < terms.length; i++) {
                // Each term becomes an indexed field: q[0], q[1] and so on. A null terms array
                // sends no terms.
                params.putString("q[" + i + "]", terms[i]);
            }
        }
        // country and lang are always put, even when their values are null.
        params.putString("country", country);
        params.putString("lang", language);

        CloudSync.postCall(context, "geo_search", params, new ApiClient.ResponseCallback() {
            @Override
            public void finished(ApiClient.ResponseHandler handler) {
                List<GeoLocation> places = parse(handler);
                // An empty list, whether from a failed call or from no matches, goes to
                // onNoResults, so onSuccess never receives an empty list.
                if (places.isEmpty()) {
                    callback.onNoResults();
                } else {
                    callback.onSuccess(places);
                }
            }
        });
    }

    static List<GeoLocation> parse(ApiClient.ResponseHandler handler) {
        List<GeoLocation> places = new ArrayList<>();
        // Any handler other than an ApiResponse without an error yields no places.
        if (!(handler instanceof HttpRequest.ApiResponse) || ((HttpRequest.ApiResponse) handler).isError()) {
            return places;
        }
        JSONArray array = ((HttpRequest.ApiResponse) handler).getJsonArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Array entries that are not objects are skipped without logging.
            if (json == null) continue;
            try {
                GeoLocation place = new GeoLocation();
                place.fromJson(json);
                places.add(place);
            } catch (Exception e) {
                // A place without a time zone cannot be used for zmanim; it is skipped.
                AppLog.logException(e);
            }
        }
        return places;
    }
}
