package com.mitetix.admixerssp.support;

/**
 * Immutable network name/id pair. Both fields are set once, in the constructor.
 */
public final class ParseResult {
    public final String networkName;
    public final int networkId;

    public ParseResult(String networkName, int networkId) {
        this.networkName = networkName;
        this.networkId = networkId;
    }
}
