package com.zenrirex.rblibv2.gson;

/**
 * Holder for this library module's android resource identifiers. This module declares none.
 */
public final class GsonResources {

    /**
     * Private so this class is never instantiated. It only marks the package's resource holder,
     * and the module has no identifiers to expose.
     */
    private GsonResources() {
    }

}
