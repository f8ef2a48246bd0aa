/*
 * Holds the layout resource and the child view IDs that a native ad should be bound to, together
 * with an ad-choices position and a flag for an extra ad attribute. Values are copied once from a
 * Builder into final fields, so a binder does not change after build. IDs never set stay 0, and
 * the ad-choices position is never null.
 */
package com.mitetix.admixerssp.common.nativeads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NativeAdViewBinder {

    private final int layoutId;
    private final int titleId;
    private final int advertiserId;
    private final int ctaId;
    private final int descriptionId;
    private final int mainViewId;
    private final int iconImageId;
    private final AdChoicesPosition adChoicesPosition;
    private final boolean addGAMAdAttribute;

    public NativeAdViewBinder(@NonNull Builder builder) {
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.advertiserId = builder.advertiserId;
        this.ctaId = builder.ctaId;
        this.descriptionId = builder.descriptionId;
        this.mainViewId = builder.mainViewId;
        this.iconImageId = builder.iconImageId;
        this.adChoicesPosition = builder.adChoicesPosition;
        this.addGAMAdAttribute = builder.addGAMAdAttribute;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getAdvertiserId() {
        return advertiserId;
    }

    public int getCtaId() {
        return ctaId;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public int getMainViewId() {
        return mainViewId;
    }

    public int getIconImageId() {
        return iconImageId;
    }

    /**
     * Falls back to DEFAULT if the stored value is null, although the Builder already replaces
     * null with DEFAULT.
     */
    @NonNull
    public AdChoicesPosition getAdChoicesPosition() {
        return adChoicesPosition != null
            ? adChoicesPosition
            : AdChoicesPosition.DEFAULT;
    }

    public boolean addGAMAdAttribute() {
        return addGAMAdAttribute;
    }

    /**
     * Only the layout ID is required by the constructor; each setter returns this for chaining,
     * and build can be called repeatedly to create independent binders.
     */
    public static class Builder {
        private int layoutId;
        private int titleId;
        private int advertiserId;
        private int ctaId;
        private int descriptionId;
        private int mainViewId;
        private int iconImageId;
        private AdChoicesPosition adChoicesPosition = AdChoicesPosition.DEFAULT;
        private boolean addGAMAdAttribute = false;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setTitleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setAdvertiserId(int advertiserId) {
            this.advertiserId = advertiserId;
            return this;
        }

        public Builder setCtaId(int ctaId) {
            this.ctaId = ctaId;
            return this;
        }

        public Builder setDescriptionId(int descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Builder setMainViewId(int mainViewId) {
            this.mainViewId = mainViewId;
            return this;
        }

        public Builder setIconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        /**
         * A null argument resets the position to DEFAULT instead of storing null.
         */
        public Builder setAdChoicesPosition(@Nullable AdChoicesPosition adChoicesPosition) {
            this.adChoicesPosition = adChoicesPosition != null
                ? adChoicesPosition
                : AdChoicesPosition.DEFAULT;
            return this;
        }

        public Builder setAddGAMAdAttribute(boolean addGAMAdAttribute) {
            this.addGAMAdAttribute = addGAMAdAttribute;
            return this;
        }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(this);
        }
    }
}
