/*
 * Immutable snapshot of privacy signals: GDPR consent, a US privacy string, a CCPA do-not-sell
 * flag and a COPPA child-directed code. The has methods tell which signals were actually given,
 * since null or out-of-range values mean unset.
 */
package com.mitetix.admixerssp.common;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public final class PrivacyConsent {

    @Nullable
    private final Boolean gdprConsent;

    @Nullable
    private final String usPrivacy;

    @Nullable
    private final Boolean ccpaDoNotSell;

    /**
     * Only 0 and 1 count as set; any other value, e.g. -1, makes hasCoppa false.
     */
    private final int coppaChildDirected;

    public PrivacyConsent(
            @Nullable Boolean gdprConsent,
            @Nullable String usPrivacy,
            @Nullable Boolean ccpaDoNotSell,
            int coppaChildDirected) {
        this.gdprConsent = gdprConsent;
        this.usPrivacy = usPrivacy;
        this.ccpaDoNotSell = ccpaDoNotSell;
        this.coppaChildDirected = coppaChildDirected;
    }

    @Nullable
    public Boolean getGdprConsent() {
        return gdprConsent;
    }

    @Nullable
    public String getUsPrivacy() {
        return usPrivacy;
    }

    @Nullable
    public Boolean getCcpaDoNotSell() {
        return ccpaDoNotSell;
    }

    public int getCoppaChildDirected() {
        return coppaChildDirected;
    }

    public boolean hasGdprConsent() {
        return gdprConsent != null;
    }

    public boolean hasUsPrivacy() {
        // An empty string counts as absent, unlike the Boolean signals, where only null does.
        return usPrivacy != null && !usPrivacy.isEmpty();
    }

    public boolean hasCcpaDoNotSell() {
        return ccpaDoNotSell != null;
    }

    public boolean hasCoppa() {
        return coppaChildDirected == 0 || coppaChildDirected == 1;
    }

    @Override
    @NonNull
    public String toString() {
        // Unset values print as null, and coppa as its raw number.
        return "PrivacyConsent{"
                + "gdpr=" + gdprConsent
                + ", usPrivacy=" + usPrivacy
                + ", ccpaDoNotSell=" + ccpaDoNotSell
                + ", coppa=" + coppaChildDirected
                + '}';
    }
}
