package com.mitetix.admixerssp.support;

/**
 * Immutable message/code pair. Both fields are set once, in the constructor.
 */
public final class ParseResult {
    public final String message;
    public final int code;

    public ParseResult(String message, int code) {
        this.message = message;
        this.code = code;
    }
}
