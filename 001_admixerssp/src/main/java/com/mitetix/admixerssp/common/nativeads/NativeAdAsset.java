/*
 * Holds one native ad's text fields, its image and video sources, and four insertion-ordered
 * string maps for event trackers, link, click trackers and privacy. Each setter returns this, so
 * an asset can be built in one chained expression, and arguments, null included, are stored as
 * they are. Getters return the stored references, so a caller that mutates a returned map changes
 * the asset itself. The nested AssetType enum gives each asset kind a numeric ID, which its
 * toString returns as text.
 */
package com.mitetix.admixerssp.common.nativeads;

import java.util.LinkedHashMap;

/**
 * <h1>네이티브 광고 정보 클래스</h1>
 * <p>
 * 네이티브 광고의 이미지 및 리소스 정보를 관리하는 클래스 입니다.
 */
public class NativeAdAsset {

    private String title;
    private String advertiser;
    private String cta;
    private String description;
    private String mainImage;
    private String iconImage;
    /**
     * The video's VAST content or reference is kept as a single string, with no parsing here.
     */
    private String videoVAST;

    /**
     * LinkedHashMap keeps entries in the order they were put, so iterating trackers follows that
     * order. All four maps stay null until their setter is called.
     */
    private LinkedHashMap<String, String> eventTrackers;
    private LinkedHashMap<String, String> link;
    private LinkedHashMap<String, String> clickTrackers;
    private LinkedHashMap<String, String> privacy;


    public String getTitle() {
        return title;
    }

    /**
     * Returning this allows chains such as new
     * NativeAdAsset().setTitle(t).setCta(c).setMainImage(url).
     */
    public NativeAdAsset setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public NativeAdAsset setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
        return this;
    }

    public String getCta() {
        return cta;
    }

    public NativeAdAsset setCta(String cta) {
        this.cta = cta;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public NativeAdAsset setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getMainImage() {
        return mainImage;
    }

    public NativeAdAsset setMainImage(String mainImage) {
        this.mainImage = mainImage;
        return this;
    }

    public String getIconImage() {
        return iconImage;
    }

    public NativeAdAsset setIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public String getVideoVAST() {
        return videoVAST;
    }

    public NativeAdAsset setVideoVAST(String videoVAST) {
        this.videoVAST = videoVAST;
        return this;
    }

    public LinkedHashMap<String, String> getEventTrackers() {
        return eventTrackers;
    }

    /**
     * The map is stored by reference and not copied, so later changes by the caller show up in
     * this asset.
     */
    public NativeAdAsset setEventTrackers(LinkedHashMap<String, String> eventTrackers) {
        this.eventTrackers = eventTrackers;
        return this;
    }

    public LinkedHashMap<String, String> getLink() {
        return link;
    }

    public NativeAdAsset setLink(LinkedHashMap<String, String> link) {
        this.link = link;
        return this;
    }

    public LinkedHashMap<String, String> getClickTrackers() {
        return clickTrackers;
    }

    public NativeAdAsset setClickTrackers(LinkedHashMap<String, String> clickTrackers) {
        this.clickTrackers = clickTrackers;
        return this;
    }

    public LinkedHashMap<String, String> getPrivacy() {
        return privacy;
    }

    public NativeAdAsset setPrivacy(LinkedHashMap<String, String> privacy) {
        this.privacy = privacy;
        return this;
    }

    /**
     * The output is labelled NativeAdAssetBinder and not with this class's name. Maps print
     * through their own toString, and unset fields print as "null".
     */
    @Override
    public String toString() {
        return "NativeAdAssetBinder{" +
              "title='" + title + '\'' +
              ", advertiser='" + advertiser + '\'' +
              ", cta='" + cta + '\'' +
              ", description='" + description + '\'' +
              ", mainImage='" + mainImage + '\'' +
              ", iconImage='" + iconImage + '\'' +
              ", videoVAST='" + videoVAST + '\'' +
              ", eventTrackers=" + eventTrackers +
              ", link=" + link +
              ", clickTrackers=" + clickTrackers +
              ", privacy=" + privacy +
              '}';
    }

    /**
     * <h1> 애드믹서 네이티브 광고 에셋 타입</h1>
     * <p>
     * 네이티브 광고가 표현해야 하는 정보의 타입에 대해 각각의 값을 지정한 enum입니다.
     * toString()은 해당 에셋의 ID 값을 반환합니다.
     */
    public enum AssetType {
        /**
         * IDs in the 100s belong to the text assets and those in the 200s to the image and video
         * assets.
         */
        TITLE_ASSET(100),
        ADVERTISER_ASSET(101),
        CTA_ASSET(102),
        DESCRIPTION_ASSET(103),
        MAIN_IMAGE_ASSET(200),
        ICON_IMAGE_ASSET(201),
        MAIN_VIDEO_ASSET(202);
        /**
         * There is no getter for the code, so toString is the only way to read it:
         * TITLE_ASSET.toString() gives "100", and Integer.parseInt turns it back into a number.
         */
        private final int code;

        AssetType(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            // Concatenating with an empty string turns the int into its decimal text.
            return "" + this.code;
        }
    }
}
