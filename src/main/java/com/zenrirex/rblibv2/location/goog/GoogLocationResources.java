/*
 * An empty final class; its private constructor keeps other code from creating it.
 */
package com.zenrirex.rblibv2.location.goog;

public final class GoogLocationResources {

    private GoogLocationResources() {
    }
}
