package com.mitetix.admixerssp.ads;

import androidx.annotation.NonNull;

/**
 * Represents an error that occurred during ad operations.
 * This class encapsulates the error code and message, providing a way
 * to communicate failure details to the listener.
 */
public final class AdError {
    /**
     * The integer error code identifying the type of error.
     */
    public final int code;

    /**
     * The descriptive message explaining the error.
     */
    public final String message;

    /**
     * The error domain/origin. Defaults to {@code "com.mitetix.admixerssp"} (SDK / Mediation).
     */
    public final String domain;
    /**
     * Default domain used by the two-argument constructor; it equals the SDK package name.
     */
    private static final String DOMAIN_SDK = "com.mitetix.admixerssp";

    // --- CONSTRUCTORS ---

    /**
     * Creates a new AdError instance with the SDK domain.
     *
     * @param code    The error code.
     * @param message A detailed error message.
     */
    public AdError(final int code,  @NonNull final String message) {
        this(code, message, DOMAIN_SDK);
    }

    /**
     * Creates a new AdError instance with specific domain/origin.
     *
     * @param code    The error code.
     * @param message A detailed error message.
     * @param domain The error domain/origin.
     */
    public AdError(final int code,  @NonNull final String message,  @NonNull final String domain) {
        // Values are stored as given. All fields are final, and @NonNull is not checked, so a null
        // message shows as "null" in toString().
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    // --- GETTERS ---

    /**
     * Returns the error code.
     *
     * @return The error code.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Returns the detailed error message.
     *
     * @return The error message.
     */
    @NonNull
    public String getMessage() {
        return this.message;
    }

    /**
     * Returns the error domain (origin).
     *
     * @return The error domain identifier.
     */
    public @NonNull String getDomain() {
        return domain;
    }

    // --- Object Methods ---

    @Override
    @NonNull
    public String toString() {
        // Example: AdError{code=-2147483640, message='Ad is not ready to show.',
        // domain='com.mitetix.admixerssp'}.
        return "AdError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", domain='" + domain + '\'' +
                '}';
    }
}
