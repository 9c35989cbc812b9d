/*
 * Collects settings for an OkHttpClient and assembles it in build2. Entries added with addParam,
 * addIntParam and addDefaultParams are sent as HTTP headers on every request by a
 * HeaderInterceptor, which also replaces the User-Agent. build2 adds, in order, an optional 10 MB
 * disk cache, that header interceptor, a logging interceptor unless the level is NONE, and a
 * TagInterceptor, then applies the connect, write and read timeouts. withBasicAuth installs an
 * authenticator that answers auth challenges with fixed credentials.
 */
package com.zenrirex.web;

import R.AppLog;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import app.navigation.DeviceInfo;

public class ApiClientBuilder {


    //*****************************************************************************
    // Inner Classes
    //*****************************************************************************

    public static class BasicAuthenticator implements Authenticator {
        private final String credentials;

        public BasicAuthenticator(String credentials) {
            this.credentials = credentials;
        }

        /**
         * Counts this response plus each priorResponse before it; e.g. the first challenge gives 1
         * and a challenge on the second retry gives 3.
         */
        private int countPriorResponses(Response response) {
            int result = 1;
            for (;;) {
                response = response.priorResponse();
                if (response == null) break;
                result++;
            }
            return result;
        }

        @Override
        public Request authenticate(Route route, Response response) {
            // Returning null tells OkHttp to stop, so the credentials are retried at most twice
            // after the first challenge.
            if (countPriorResponses(response) >= 3) {
                return null; // If we've failed 3 times already, give up.
            }
            return response.request().newBuilder()
                    .header("Authorization", credentials)
                    .build();
        }
    }

    private static class HeaderInterceptor implements Interceptor {
        private final String userAgent;

        public HeaderInterceptor(String userAgent, HashMap headers) {
            this.userAgent = userAgent;
            // The map is kept by reference, so entries added to the builder after build2 still
            // reach later requests.
            this.headers = headers;
        }

        private final HashMap headers;

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();
            Request.Builder builder = request.newBuilder();
            // Before DeviceInfo is initialised the agent and the version headers are null; they are
            // then left out rather than failing the call.
            if (userAgent != null) {
                // Removing it first replaces any existing User-Agent rather than sending two.
                builder.removeHeader("User-Agent").addHeader("User-Agent", userAgent);
            }

            // Defaults use addHeader, so a header of the same name already on the request is sent
            // alongside it, not replaced.
            for (Object element: headers.keySet()) {
                String key = (String) element;
                String value = (String) headers.get(key);
                if (value != null) {
                    builder.addHeader(key, value);
                }
            }

            request = builder.build();

            return chain.proceed(request);
        }

    }


    //*****************************************************************************
    // Data
    //*****************************************************************************

    private final String tag;

    private OkHttpClient.Builder clientBuilder;
    private boolean retryOnFailure = true;
    private HashMap headers;
    private HttpLoggingInterceptor.Level logLevel;
    private boolean cacheEnabled;

    private Integer connectTimeout;
    private Integer writeTimeout;
    private Integer readTimeout;

    /**
     * Holds the User-Agent value; build2 fills it from DeviceInfo.userAgent when it is unset.
     */
    private String baseUrl; // user agent

    //*****************************************************************************
    // Construction
    //*****************************************************************************

    public ApiClientBuilder(String tag) {
        this.tag = tag;
        // The map starts empty, so build2 and the interceptor never iterate a null map.
        headers = new HashMap();

        cacheEnabled = true;
        logLevel = HttpLoggingInterceptor.Level.NONE;
        clientBuilder = new OkHttpClient.Builder();
    }

    //*****************************************************************************
    // Basic Auth
    //*****************************************************************************

    public ApiClientBuilder withBasicAuth(String username, String password) {
        // Credentials.basic produces the complete Authorization value, "Basic " followed by the
        // encoded pair.
        String credentials = Credentials.basic(username, password);

        clientBuilder.authenticator(new BasicAuthenticator(credentials));
        return this;
    }

    //*****************************************************************************
    // DEFAULT HEADERS
    //*****************************************************************************

    public ApiClientBuilder addIntParam(String key, int value){
        headers.put(key, Integer.toString(value));
        return this;
    }

    public ApiClientBuilder addParam(String key, String value){
        headers.put(key, value);
        return this;
    }

    public ApiClientBuilder addDefaultParams(int apiversion) {

        // Despite the method names, these become request headers, not query or form params.
        addParam("_app_version", DeviceInfo.versionName);
        addParam("_os", DeviceInfo.osName);
        addIntParam("_os_version", Build.VERSION.SDK_INT);
        addIntParam("_apiversion", apiversion);

        return this;
    }




    //*****************************************************************************
    // Build
    //*****************************************************************************

    public OkHttpClient build2(Context context) {

        if (cacheEnabled) {
            // The cache lives under the app cache directory in "responses"; if it cannot be
            // created, the error is logged and the client is built without one.
            File cacheDirectory = new File(context.getCacheDir(), "responses");
            Cache cache = null;
            try {
                cache = new Cache(cacheDirectory, 10 * 1024 * 1024);  // 10 MB
            } catch (Exception e) {
                AppLog.error(this.tag, "Could not create http cache", e);
            }
            if (cache != null)
                clientBuilder.cache(cache);
        }

        if (baseUrl == null) baseUrl = DeviceInfo.userAgent;
        HeaderInterceptor interceptor = new HeaderInterceptor(baseUrl, headers);
        // Interceptors run in the order they are added, so the logging interceptor sees the
        // default headers.
        clientBuilder.interceptors().add(interceptor);

        if (logLevel != HttpLoggingInterceptor.Level.NONE) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(logLevel);
            clientBuilder.interceptors().add(logging);
        }

        clientBuilder.interceptors().add(new TagInterceptor(tag));

        long t;

        // A null field selects the default: 10 seconds for connect and write, 30 for read.
        t = connectTimeout != null ? connectTimeout : 10;
        clientBuilder.connectTimeout(t, TimeUnit.SECONDS);

        t = writeTimeout != null ? writeTimeout : 10;
        clientBuilder.writeTimeout(t, TimeUnit.SECONDS);

        t = readTimeout != null ? readTimeout : 30;
        clientBuilder.readTimeout(t, TimeUnit.SECONDS);

        return clientBuilder.build();
    }


}
