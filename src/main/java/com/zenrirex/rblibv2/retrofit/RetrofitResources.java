/*
 * An empty final class; its private constructor keeps other code from creating it.
 */
package com.zenrirex.rblibv2.retrofit;

public final class RetrofitResources {

    private RetrofitResources() {
    }
}
