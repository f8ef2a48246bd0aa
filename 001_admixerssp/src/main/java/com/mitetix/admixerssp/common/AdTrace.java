/*
 * Records, for one loaded ad, which network and adapter served it and the identifiers that network
 * reported, as an immutable value. Callers start from builder(network), chain the optional setters
 * and call build(), which copies the builder's fields into a new trace. toJson writes only the
 * fields that are non-null and non-empty, and toString reuses that JSON. hasNetworkIdentifiers
 * tells whether any network-side id was captured at all.
 */
package com.mitetix.admixerssp.common;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class AdTrace {

    /**
     * The one required field, set through builder(network) or the Builder constructor.
     */
    @NonNull
    private final String network;

    @Nullable
    private final String adapterVersion;

    @Nullable
    private final String placementId;

    @Nullable
    private final String format;

    @Nullable
    private final String requestId;

    @Nullable
    private final String responseId;

    @Nullable
    private final String creativeId;

    @Nullable
    private final String advertiser;

    @Nullable
    private final String adSourceName;

    @Nullable
    private final String adSourceId;

    @Nullable
    private final String adSourceInstanceName;

    @Nullable
    private final String adapterClassName;

    private final long timestampMillis;

    /**
     * Copies each builder field, so setter calls made on the builder afterwards do not change this
     * trace.
     */
    private AdTrace(@NonNull Builder builder) {
        this.network = builder.network;
        this.adapterVersion = builder.adapterVersion;
        this.placementId = builder.placementId;
        this.format = builder.format;
        this.requestId = builder.requestId;
        this.responseId = builder.responseId;
        this.creativeId = builder.creativeId;
        this.advertiser = builder.advertiser;
        this.adSourceName = builder.adSourceName;
        this.adSourceId = builder.adSourceId;
        this.adSourceInstanceName = builder.adSourceInstanceName;
        this.adapterClassName = builder.adapterClassName;
        this.timestampMillis = builder.timestampMillis;
    }

    /**
     * Skips null and empty strings, so the JSON lacks the key instead of holding null or "".
     */
    private static void put(@NonNull JSONObject json, @NonNull String key, @Nullable String value)
            throws JSONException {
        if (notEmpty(value)) {
            json.put(key, value);
        }
    }

    private static boolean notEmpty(@Nullable String value) {
        return value != null && !value.isEmpty();
    }

    @NonNull
    public static Builder builder(@NonNull String network) {
        return new Builder(network);
    }

    @NonNull
    public String getNetwork() {
        return network;
    }

    @Nullable
    public String getAdapterVersion() {
        return adapterVersion;
    }

    @Nullable
    public String getPlacementId() {
        return placementId;
    }

    @Nullable
    public String getFormat() {
        return format;
    }

    @Nullable
    public String getRequestId() {
        return requestId;
    }

    @Nullable
    public String getResponseId() {
        return responseId;
    }

    @Nullable
    public String getCreativeId() {
        return creativeId;
    }

    @Nullable
    public String getAdvertiser() {
        return advertiser;
    }

    @Nullable
    public String getAdSourceName() {
        return adSourceName;
    }

    @Nullable
    public String getAdSourceId() {
        return adSourceId;
    }

    @Nullable
    public String getAdSourceInstanceName() {
        return adSourceInstanceName;
    }

    @Nullable
    public String getAdapterClassName() {
        return adapterClassName;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Any failure while filling the object is swallowed, and the object is returned with
        // whatever keys were put before it.
        try {
            put(json, "network", network);
            put(json, "adapterVersion", adapterVersion);
            put(json, "placementId", placementId);
            put(json, "format", format);
            put(json, "requestId", requestId);
            put(json, "responseId", responseId);
            put(json, "creativeId", creativeId);
            put(json, "advertiser", advertiser);
            put(json, "adSourceName", adSourceName);
            put(json, "adSourceId", adSourceId);
            put(json, "adSourceInstanceName", adSourceInstanceName);
            put(json, "adapterClassName", adapterClassName);
            // The timestamp is written under the key loadedTs, and only when positive;
            // timestampMillis(0) on the builder drops it.
            if (timestampMillis > 0) {
                json.put("loadedTs", timestampMillis);
            }
        } catch (Throwable ignored) {
        }
        return json;
    }

    /**
     * Only these six ids count; a trace holding just network, placementId, format, advertiser and
     * adapter data returns false.
     */
    public boolean hasNetworkIdentifiers() {
        return notEmpty(requestId)
                || notEmpty(responseId)
                || notEmpty(creativeId)
                || notEmpty(adSourceName)
                || notEmpty(adSourceId)
                || notEmpty(adSourceInstanceName);
    }

    @Override
    @NonNull
    public String toString() {
        // E.g. builder("net").placementId("p1").timestampMillis(0).build() prints as AdTrace
        // followed by a JSON object with only network and placementId.
        return "AdTrace" + toJson().toString();
    }

    @Keep
    public static final class Builder {
        @NonNull
        private final String network;

        @Nullable
        private String adapterVersion;

        @Nullable
        private String placementId;

        @Nullable
        private String format;

        @Nullable
        private String requestId;

        @Nullable
        private String responseId;

        @Nullable
        private String creativeId;

        @Nullable
        private String advertiser;

        @Nullable
        private String adSourceName;

        @Nullable
        private String adSourceId;

        @Nullable
        private String adSourceInstanceName;

        @Nullable
        private String adapterClassName;

        /**
         * Set when the builder is created, not when build() runs, so a delayed build keeps the
         * earlier time.
         */
        private long timestampMillis = System.currentTimeMillis();

        public Builder(@NonNull String network) {
            this.network = network;
        }

        public Builder adapterVersion(@Nullable String value) {
            this.adapterVersion = value;
            return this;
        }

        public Builder placementId(@Nullable String value) {
            this.placementId = value;
            return this;
        }

        public Builder format(@Nullable String value) {
            this.format = value;
            return this;
        }

        public Builder requestId(@Nullable String value) {
            this.requestId = value;
            return this;
        }

        public Builder responseId(@Nullable String value) {
            this.responseId = value;
            return this;
        }

        public Builder creativeId(@Nullable String value) {
            this.creativeId = value;
            return this;
        }

        public Builder advertiser(@Nullable String value) {
            this.advertiser = value;
            return this;
        }

        public Builder adSourceName(@Nullable String value) {
            this.adSourceName = value;
            return this;
        }

        public Builder adSourceId(@Nullable String value) {
            this.adSourceId = value;
            return this;
        }

        public Builder adSourceInstanceName(@Nullable String value) {
            this.adSourceInstanceName = value;
            return this;
        }

        public Builder adapterClassName(@Nullable String value) {
            this.adapterClassName = value;
            return this;
        }

        public Builder timestampMillis(long value) {
            this.timestampMillis = value;
            return this;
        }

        @NonNull
        public AdTrace build() {
            return new AdTrace(this);
        }
    }
}
