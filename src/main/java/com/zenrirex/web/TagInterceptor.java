/*
 * OkHttp interceptor that puts a String tag on each outgoing request when it has none, then passes
 * the request down the chain.
 */
package com.zenrirex.web;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tags each request with the name of the client that built it (ApiClientBuilder's tag), so
 * calls can be told apart in logs and cancelled by tag.
 */
public class TagInterceptor implements Interceptor {
    private final String tag;

    public TagInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // A String tag the caller already set is kept; a null tag makes this a pass-through.
        if (tag != null && request.tag(String.class) == null) {
            request = request.newBuilder().tag(String.class, tag).build();
        }
        return chain.proceed(request);
    }
}
