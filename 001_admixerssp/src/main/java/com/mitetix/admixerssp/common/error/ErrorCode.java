package com.mitetix.admixerssp.common.error;

import androidx.annotation.Keep;

/**
 * Standard error codes for the AdMixer SSP SDK.
 * 
 * <p>Error codes follow these conventions:</p>
 * <ul>
 *   <li>Negative codes represent SDK-internal errors</li>
 *   <li>Positive 4-digit codes represent protocol/parsing errors</li>
 *   <li>9999 represents unknown/internal errors</li>
 * </ul>
 */
@Keep
public enum ErrorCode {
    
    /** SDK initialization failed */
    INIT_FAILED(-2147483647, "SDK Initialization failed."),
    
    /** Invalid or empty media key */
    INVALID_MEDIA_KEY(-2147483646, "Media key is empty or invalid."),
    
    /** Network request failed */
    HTTP_ERROR(-2147483645, "Network request failed."),
    
    /** Request timed out */
    TIMEOUT(-2147483644, "Request timeout."),
    
    /** Failed to load remote configuration */
    CONFIG_LOAD_FAILED(-2147483641, "Failed to load server configuration."),
    
    /** No adapter available for the request */
    NO_ADAPTER(-2147483643, "No available adapter for this ad unit."),
    
    /** Adapter-specific error occurred */
    ADAPTER_ERROR(-2147483642, "Error occurred in mediation adapter."),
    
    /** No ads available */
    NO_ADS(-2147483640, "No ads available from the server."),
    
    /** Ad expired before showing */
    AD_EXPIRED(-2147483639, "Ad is expired before showing."),
    
    /** Ad is already loading */
    AD_ALREADY_LOADING(-2147483638, "Another ad request is already in progress."),
    
    /** Activity context is destroyed */
    ACTIVITY_DESTROYED(-2147483637, "Host Activity is destroyed."),
    
    /** Invalid or null Context provided */
    CONTEXT_INVALID(-2147483636, "Provided Context is invalid or null."),
    
    /** Failed to parse server JSON response */
    JSON_PARSING_ERROR(3002, "Failed to parse JSON response."),
    
    /** Failed to parse VAST XML */
    VAST_PARSING_ERROR(3003, "Failed to parse VAST XML."),
    
    /** Unexpected internal error */
    INTERNAL_ERROR(9999, "Internal SDK error.");
    
    /**
     * Negative codes count up from Integer.MIN_VALUE + 1 (-2147483647), so they cannot collide
     * with the positive protocol codes. Declaration order differs from numeric order:
     * CONFIG_LOAD_FAILED (-2147483641) comes before NO_ADAPTER (-2147483643). Use getCode(), never
     * ordinal(), when a stable number is needed.
     */
    private final int code;
    private final String message;
    
    /**
     * Creates an error code with the specified code and message.
     * 
     * @param code the error code
     * @param message the human-readable error message
     */
    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
    
    /**
     * Returns the numeric error code.
     * 
     * @return the error code
     */
    public int getCode() {
        return code;
    }
    
    /**
     * Returns the human-readable error message.
     * 
     * @return the error message
     */
    public String getMessage() {
        return message;
    }
    
    @Override
    public String toString() {
        // Formats as "[code] message", e.g. "[3002] Failed to parse JSON response."; name() still
        // returns the constant name.
        return "[" + code + "] " + message;
    }
}
