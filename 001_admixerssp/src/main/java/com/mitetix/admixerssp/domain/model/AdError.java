/*
 * Fixed catalogue of SDK failure kinds, each pairing a numeric code with a readable message;
 * fromCode maps a code back to its constant.
 */
package com.mitetix.admixerssp.domain.model;

import androidx.annotation.NonNull;

public enum AdError {
    /**
     * Codes count up from Integer.MIN_VALUE + 1, so every one is a large negative value, e.g.
     * INIT_ERROR is -2147483647.
     */
    INIT_ERROR(Integer.MIN_VALUE + 1, "SDK Initialization Failed"),
    ADUNIT_ID_ERROR(Integer.MIN_VALUE + 2, "Invalid AdUnit ID"),
    HTTP_ERROR(Integer.MIN_VALUE + 3, "Network Connection Error"),
    TIMEOUT_ERROR(Integer.MIN_VALUE + 4, "Ad Load Timeout"),
    NO_ADAPTER_ERROR(Integer.MIN_VALUE + 5, "No Available Adapter"),
    ADAPTER_LOAD_ERROR(Integer.MIN_VALUE + 6, "Adapter Ad Load Failed"),
    CONFIG_PARSE_ERROR(Integer.MIN_VALUE + 7, "Server Configuration Parsing Failed"),
    NO_ADS_ERROR(Integer.MIN_VALUE + 8, "No Ads Available"),
    INTERNAL_ERROR(Integer.MIN_VALUE + 9, "Internal SDK Error");

    public final int code;
    public final String message;

    AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public @NonNull String getMessage() {
        return message;
    }

    /**
     * Scans values() in declaration order; an unmatched code such as 0 falls back to
     * INTERNAL_ERROR instead of returning null.
     */
    public static @NonNull AdError fromCode(int code) {
        for (AdError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return INTERNAL_ERROR;
    }
}
