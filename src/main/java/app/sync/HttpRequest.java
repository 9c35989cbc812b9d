/*
 * Sends one POST request to the API and turns its JSON reply into an ApiResponse. `execute` runs
 * the request in the background and `executeSync` returns the reply directly.
 * `ApiResponse.parseBody` reads the `success`, `message` and `data` members into fields. The
 * getters then read those fields: error checks put a connection failure reported by the base
 * handler ahead of the server's own `success` flag, and the `data` getters return it in the form
 * the caller needs.
 */
package app.sync;

import android.content.Context;

import com.zenrirex.web.ApiClient;
import com.zenrirex.web.RequestParams;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One POST to the siddur API (see CloudSync). Replies are JSON objects
 * {"success": true|false, "message": "...", "data": object or array}.
 */
public class HttpRequest extends ApiClient<HttpRequest.ApiResponse> {

    public HttpRequest(Context context, OkHttpClient client, String url, RequestParams params) {
        super(context, client, url, params, HttpMethod.POST, false);
    }

    @Override
    protected ApiResponse createResponseHandler() {
        // Every call gets a new ApiResponse, so two requests never share parsed fields.
        return new ApiResponse();
    }

    /** Runs off the calling thread; the callback gets the ApiResponse on the main thread. */
    public void execute(ResponseCallback callback) {
        executeAsync(callback);
    }

    public ApiResponse executeSync() {
        return performRequest();
    }

    public static class ApiResponse extends ApiClient.ResponseHandler {
        private boolean success;
        private String message;
        private Object data;

        @Override
        public void parseBody(String body) {
            // A null body leaves the defaults in place (`success` false, `message` and `data`
            // null), so the reply counts as an error.
            if (body == null) {
                return;
            }
            try {
                JSONObject root = new JSONObject(body);
                // A reply with no boolean `success` member counts as a failure.
                success = root.optBoolean("success", false);
                message = root.optString("message", null);
                // `data` keeps whatever the reply holds: a JSONObject, a JSONArray, a plain value,
                // JSONObject.NULL, or null when the member is absent.
                data = root.opt("data");
            } catch (JSONException e) {
                // On malformed JSON the fields are set to the failed state before the throw, so a
                // caller that catches the exception still sees an error with this message.
                success = false;
                message = "Bad reply from server";
                throw new IllegalStateException(message, e);
            }
        }

        /** True when the call failed on the network or the server said no. */
        public boolean isError() {
            // Example: `success` is true but the base handler reports a connection message, so
            // this is still an error.
            return !success || getErrorMessage(null) != null;
        }

        public boolean hasError() {
            return isError();
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String getErrorMessage(Context context) {
            String connection = super.getErrorMessage(context);
            if (connection != null) {
                return connection;
            }
            // The server's message is returned only when it said no; with no message that also
            // gives null.
            return success ? null : message;
        }

        /** The data member as JSON text, or null. */
        public String getData() {
            // An absent member and a JSON null both give null, never the text "null".
            return data == null || data == JSONObject.NULL ? null : data.toString();
        }

        /** The data member when it is an object, else an empty object. */
        public JSONObject getJsonObject() {
            // The empty object is new on each call and is not stored, so changes made to it are
            // not kept.
            return data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        }

        /** The data member when it is an array, else an empty array. */
        public JSONArray getJsonArray() {
            return data instanceof JSONArray ? (JSONArray) data : new JSONArray();
        }
    }
}
