/*
 * An empty final class; its private constructor keeps other code from creating it.
 */
package com.zenrirex.rblibv2.stickyListHeaders;

public final class StickyListHeadersResources {

    private StickyListHeadersResources() {
    }
}
