/*
 * Runs one HTTP call through a supplied OkHttp client and turns the outcome into a ResponseHandler
 * made by the subclass. performRequest works synchronously: it checks connectivity, builds the
 * request from the URL, method, params and any headers, executes it, reads the body as a string
 * and passes it to parseBody, then stores the first exception on the handler. executeAsync wraps
 * the same call in an ApiTask and passes the handler to the callback when it finishes. A static
 * counter tags every log line of one request so those lines can be matched up.
 */
package com.zenrirex.web;

import R.AppLog;
import R.AppUtils;
import R.ThreadPoolTask;

import android.content.Context;

import java.net.UnknownHostException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class ApiClient<T extends ApiClient.ResponseHandler> {


    //*****************************************************************************
    // Inner Classes
    //*****************************************************************************

    public enum HttpMethod {POST, GET, PUT, DELETE}

    public interface ResponseCallback {
        void finished(final ResponseHandler result);
    }

    public static abstract class ResponseHandler {

        /**
         * Subclasses parse the body into their own fields; parseBody is called with null when the
         * call threw before the body was read, so implementations must handle null.
         */
        public abstract void parseBody(final String body);

        private Exception error;

        /**
         * Returns null when no error was stored, and also when neither the error nor any of its
         * causes is a kind describeError recognises.
         */
        public String getErrorMessage(final Context context) {
            if (error != null) {
                return describeError(error);

            }
            return null;
        }

        public void setError(final Exception error) {
            this.error = error;
        }

    }

    public static class NoConnectionException extends Exception {
    }

    //*****************************************************************************
    // Static Helpers
    //*****************************************************************************

    private static String describeError(Throwable x) {
        // Checks the throwable itself, then walks down its cause chain until one matches; e.g. an
        // IOException wrapping an UnknownHostException yields "Could Not Connect to Server", and a
        // chain with neither kind yields null.
        String s = null;

        if (x instanceof NoConnectionException) {
            s = "No Internet Connection Found";
        } else if (x instanceof UnknownHostException) {// DNS lookup error
            s = "Could Not Connect to Server";
        }

        if (s == null && x.getCause() != null)
            return describeError(x.getCause());

        return s;
    }

    //*****************************************************************************
    // Data
    //*****************************************************************************

    private static int requestCount;

    private final Context context;
    private final OkHttpClient client;
    private final HttpMethod method;
    private final RequestParams params;
    private final String url;
    private final boolean logBody;
    private String logPrefix;
    private HashMap headers;


    public Context getContext() {
        return context;

    }
    //*****************************************************************************
    // Properties
    //*****************************************************************************

    public void setLogPrefix(String logPrefix) {
        this.logPrefix = logPrefix;
    }

    //*****************************************************************************
    // Construction
    //*****************************************************************************

    public ApiClient(Context context, OkHttpClient client, String url, RequestParams params) {
        // Defaults to POST when no method is given, with body logging off.
        this(context, client, url, params, HttpMethod.POST);
    }

    public ApiClient(Context context, OkHttpClient client, String url, RequestParams params, HttpMethod method) {
        this(context, client, url, params, method, false);
    }

    public ApiClient(Context context, OkHttpClient client, String url, RequestParams params, HttpMethod method, boolean logBody) {
        this.context = context;
        this.client = client;
        this.url = url;
        this.params = params;
        this.method = method;
        this.logBody = logBody;
    }

    //*****************************************************************************
    // Request Execution
    //*****************************************************************************

    public void executeAsync(ResponseCallback callback) {
        // Hands this client to an ApiTask, which calls performRequest in doInBackground and passes
        // the result to callback in onPostExecute; a null callback just drops the result.
        new ApiTask(this, callback).runOnThreadPool((Void)null);

    }

    /**
     * Called once per performRequest, so each call gets a fresh handler.
     */
    protected abstract T createResponseHandler();

    public T performRequest() {
        Exception hitException = null;
        String rawResponse = null;

        T resp = createResponseHandler();

        // Tag each request with unique id
        if (requestCount < Integer.MAX_VALUE) {
            // Capped at Integer.MAX_VALUE so the id never wraps to a negative; once there, later
            // requests share that id.
            requestCount++;
        }
        String prefix = "[" + requestCount + "] ";

        // With no network the request is never built, parseBody is not called, and the handler
        // comes back holding a NoConnectionException.
        if (!AppUtils.isNetworkConnected(context)) {
            hitException = new NoConnectionException();

        } else {

            // Build request
            Request.Builder builder = new Request.Builder()
                    .url(url);

            // Params are attached only when non-null. For GET they go into the query string of a
            // rebuilt URL; toHttpUrl throws there if files are present, and since that is outside
            // the try below, the exception leaves performRequest.
            String action;
            // Attach params according to the HTTP method
            switch (method) {
                case DELETE:
                    if (params != null) builder.delete(params.toRequestBody());
                    action = "DELETE";
                    break;
                case GET:
                    if (params != null) {
                        builder.url(params.toHttpUrl(url));
                        builder.get();
                    }
                    action = "GET";
                    break;
                case POST:
                default:
                    if (params != null) builder.post(params.toRequestBody());
                    action = "POST";
                    break;
                case PUT:
                    if (params != null) builder.put(params.toRequestBody());
                    action = "PUT";
                    break;
            }

            // Null header values are skipped; keys and values must be Strings, or the casts throw.
            if (headers != null) {
                for (Object element: headers.keySet()) {
                    String key = (String) element;
                    String value = (String) headers.get(key);
                    if (value != null) {
                        builder.addHeader(key, value);
                    }
                }
            }

            // Create Request
            Request request = builder.build();

            if (AppLog.getLevel() >= 3) {
                String ps = params != null ? params.toString() : null;
                AppLog.debug("RBApiClient", prefix + action + ": " + (logPrefix != null ? logPrefix : "") + request.url() + " : " + ps);
            }

            // Execute Request
            try {
                ResponseBody body;
                // The response is closed by try-with-resources, so the body is copied with
                // peekBody inside it, and that copy can still be read after closing.
                try (Response response = client.newCall(request).execute()) {

                    // Get Response
                    int  responseCode = 0;
                    String message = "";
                    // A failure reading the code or message only logs a warning; the defaults 0
                    // and "" are then logged.
                    try {
                        responseCode = response.code();
                        message = response.message();
                    } catch (Exception e) {
                        AppLog.warn("RBApiClient", prefix + "Could not parse response code");
                    }

                    // Non-2xx codes are only logged as errors; they set no exception, and their
                    // body is still parsed.
                    if (response.isSuccessful()) {
                        AppLog.debug("RBApiClient", prefix + "Response Code: " + responseCode + " Message: " + message);
                    } else {
                        AppLog.error("RBApiClient", prefix + "Response Code: " + responseCode + " Message: " + message);
                    }

                    body = response.peekBody(Long.MAX_VALUE);
                }

                // Get Response as string
                rawResponse = body.string();
                if (AppLog.getLevel() >= 3) {
                    // Whole bodies are logged only when logBody was set, keeping response content
                    // out of the log by default.
                    if (logBody) AppLog.debug("RBApiClient", prefix + "Response: " + rawResponse);
                    else AppLog.debug("RBApiClient", prefix + "Got Response");
                }

            } catch (Exception e) {
                // rawResponse stays null here, so parseBody below receives null.
                hitException = e;
                AppLog.warn("RBApiClient", prefix + "Request as string failed");
            }

            try {
                // Parse body
                resp.parseBody(rawResponse);

            } catch (Exception e) {
                // An earlier request exception is kept, so it is not replaced by a later parse
                // failure.
                if (hitException == null) hitException = e;
                AppLog.error("RBApiClient", prefix + "Parse response failed", e);
            }
        }

        // Check for error
        if (hitException != null) {
            AppLog.debug("RBApiClient", prefix + "hitException String: " + ApiClient.describeError(hitException));
            AppLog.logError("RBApiClient", prefix + "hitException: " + hitException.getMessage(), hitException, false);
        }

        // This is also logged on the no-network path, where no body was ever fetched.
        if (rawResponse == null || rawResponse.equals("")) {
            AppLog.warn("RBApiClient", prefix + "Null raw response");
        }

        if (resp == null) {
            AppLog.warn("RBApiClient", prefix + "Null Response");
        }

        // Set exception
        if (resp != null && hitException != null) {
            // The handler carries the first failure out to the caller, where getErrorMessage reads
            // it.
            resp.setError(hitException);
        }

        return resp;
    }


    //*****************************************************************************
    // Helper - Async Task
    //*****************************************************************************

    private static class ApiTask extends ThreadPoolTask<Void, Void, ResponseHandler> {
        private final ApiClient<?> owner;
        private final ResponseCallback callback;

        private ApiTask(ApiClient<?> owner, ApiClient.ResponseCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        protected ApiClient.ResponseHandler doInBackground(Void... params) {
            return owner.performRequest();
        }

        @Override
        protected void onPostExecute(ApiClient.ResponseHandler result) {
            if (callback != null) {
                callback.finished(result);
            }

        }

    }


}
