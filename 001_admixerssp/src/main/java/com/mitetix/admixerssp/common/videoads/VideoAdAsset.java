/*
 * Holds the data of one video ad. It keeps text fields such as version, title and duration, URL
 * lists for impressions, errors, clicks, companions and playback callbacks, and maps of tracking
 * URLs keyed by event name. Every setter returns the same object, so callers can chain calls while
 * filling it. It is Serializable, so the activity can read it from an Intent extra under the key
 * VideoAdAsset. The nested TrackingEvent enum gives the event names as strings, such as the
 * "fullscreen" name the activity sends once the view is created.
 */
package com.mitetix.admixerssp.common.videoads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every field is a String, int, ArrayList or HashMap, so the whole object graph serializes. No
 * serialVersionUID is declared, so the runtime derives one from the class shape, and adding or
 * removing a field changes it.
 */
public class VideoAdAsset implements Serializable {

    private String version;
    private String adSystem;
    private String adTitle;
    private String description;
    private String advertiser;
    /**
     * Lists and maps are stored and returned as the very objects passed in, not copies, so a
     * change made through a getter's result shows up in this asset and in every other holder of
     * it.
     */
    private ArrayList<String> error;
    private ArrayList<String> impression;
    private String VASTAdTagURI;
    /**
     * Duration and skip offset stay as the raw text they were given; nothing here parses them into
     * numbers.
     */
    private String duration;
    private String skipOffset;
    /**
     * Maps an event name to the URLs to call for it; a key that is absent yields null from the
     * map, not an empty list.
     */
    private HashMap<String, ArrayList<String>> trackingEventList;
    /**
     * Kept apart from trackingEventList; this class sets no rule on its keys or values.
     */
    private HashMap<String, ArrayList<String>> trackingEventProgressList;
    private ArrayList<String> mediaFileList;
    private ArrayList<String> clickThrough;
    private ArrayList<String> clickTracking;
    private ArrayList<String> videoCompleteCallback;
    private ArrayList<String> staticResource;
    private ArrayList<String> companionClickThrough;
    private ArrayList<String> companionClickTracking;
    private ArrayList<String> videoFirstQuartileCallback;
    /**
     * These two field names start with a capital letter, unlike the rest; their getters and
     * setters still use the lower-case form.
     */
    private ArrayList<String> VideoMidpointCallback;
    private ArrayList<String> VideoThirdQuartileCallback;
    private ArrayList<String> videoImpressionCallback;
    private ArrayList<String> videoStartCallBack;
    /**
     * The Ad's sequence attribute (its place in an ad pod); 0 when the Ad has none.
     */
    private int sequence;
    private ArrayList<String> extensions;
    private String viewableImpressionUrl;
    private String notViewableUrl;
    private ArrayList<String> adVerifications;

    /**
     * Major number of a VAST version string: "4.1" gives 4, "3" gives 3. A missing or unreadable
     * version gives 0.
     */
    public static int parseMajorVersion(String version) {
        if (version == null) return 0;
        String major = version.trim();
        int dot = major.indexOf('.');
        if (dot >= 0) major = major.substring(0, dot);
        try {
            return Integer.parseInt(major);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getVersion() {
        return version;
    }

    /**
     * Each setter assigns and returns this, so calls chain, e.g. new
     * VideoAdAsset().setVersion(v).setAdTitle(t). Null is accepted by every setter.
     */
    public VideoAdAsset setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public VideoAdAsset setAdSystem(String adSystem) {
        this.adSystem = adSystem;
        return this;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public VideoAdAsset setAdTitle(String adTitle) {
        this.adTitle = adTitle;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public VideoAdAsset setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public VideoAdAsset setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
        return this;
    }

    /**
     * Returns null until setError is called; the same holds for every getter, since no field has a
     * default value.
     */
    public ArrayList<String> getError() {
        return error;
    }

    public VideoAdAsset setError(ArrayList<String> error) {
        this.error = error;
        return this;
    }

    public ArrayList<String> getImpression() {
        return impression;
    }

    public VideoAdAsset setImpression(ArrayList<String> impression) {
        this.impression = impression;
        return this;
    }

    /**
     * Stored as given; a null or empty value is not checked here.
     */
    public String getVASTAdTagURI() {
        return VASTAdTagURI;
    }

    public VideoAdAsset setVASTAdTagURI(String VASTAdTagURI) {
        this.VASTAdTagURI = VASTAdTagURI;
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public VideoAdAsset setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public String getSkipOffset() {
        return skipOffset;
    }

    public VideoAdAsset setSkipOffset(String skipOffset) {
        this.skipOffset = skipOffset;
        return this;
    }

    /**
     * Returns the live map, so trackers a caller adds to it are seen wherever this asset is used.
     */
    public HashMap<String, ArrayList<String>> getTrackingEventList() {
        return trackingEventList;
    }

    public VideoAdAsset setTrackingEventList(HashMap<String, ArrayList<String>> trackingEventList) {
        this.trackingEventList = trackingEventList;
        return this;
    }

    public HashMap<String, ArrayList<String>> getTrackingEventProgressList() {
        return trackingEventProgressList;
    }

    public VideoAdAsset setTrackingEventProgressList(HashMap<String, ArrayList<String>> trackingEventProgressList) {
        this.trackingEventProgressList = trackingEventProgressList;
        return this;
    }

    /**
     * Entries keep the order of the list given to the setter; nothing here chooses among them.
     */
    public ArrayList<String> getMediaFileList() {
        return mediaFileList;
    }

    public VideoAdAsset setMediaFileList(ArrayList<String> mediaFileList) {
        this.mediaFileList = mediaFileList;
        return this;
    }

    public ArrayList<String> getClickThrough() {
        return clickThrough;
    }

    public VideoAdAsset setClickThrough(ArrayList<String> clickThrough) {
        this.clickThrough = clickThrough;
        return this;
    }

    public ArrayList<String> getClickTracking() {
        return clickTracking;
    }

    public VideoAdAsset setClickTracking(ArrayList<String> clickTracking) {
        this.clickTracking = clickTracking;
        return this;
    }

    public ArrayList<String> getVideoCompleteCallback() {
        return videoCompleteCallback;
    }

    public VideoAdAsset setVideoCompleteCallback(ArrayList<String> videoCompleteCallback) {
        this.videoCompleteCallback = videoCompleteCallback;
        return this;
    }

    public ArrayList<String> getStaticResource() {
        return staticResource;
    }

    public VideoAdAsset setStaticResource(ArrayList<String> staticResource) {
        this.staticResource = staticResource;
        return this;
    }

    public ArrayList<String> getCompanionClickThrough() {
        return companionClickThrough;
    }

    public VideoAdAsset setCompanionClickThrough(ArrayList<String> companionClickThrough) {
        this.companionClickThrough = companionClickThrough;
        return this;
    }

    public ArrayList<String> getCompanionClickTracking() {
        return companionClickTracking;
    }

    public VideoAdAsset setCompanionClickTracking(ArrayList<String> companionClickTracking) {
        this.companionClickTracking = companionClickTracking;
        return this;
    }

    public ArrayList<String> getVideoFirstQuartileCallback() {
        return videoFirstQuartileCallback;
    }

    public VideoAdAsset setVideoFirstQuartileCallback(ArrayList<String> videoFirstQuartileCallback) {
        this.videoFirstQuartileCallback = videoFirstQuartileCallback;
        return this;
    }

    public ArrayList<String> getVideoMidpointCallback() {
        return VideoMidpointCallback;
    }

    public VideoAdAsset setVideoMidpointCallback(ArrayList<String> videoMidpointCallback) {
        // No this. is needed: the parameter's lower-case name differs from the field's capitalised
        // one, so nothing is shadowed.
        VideoMidpointCallback = videoMidpointCallback;
        return this;
    }

    public ArrayList<String> getVideoThirdQuartileCallback() {
        return VideoThirdQuartileCallback;
    }

    public VideoAdAsset setVideoThirdQuartileCallback(ArrayList<String> videoThirdQuartileCallback) {
        VideoThirdQuartileCallback = videoThirdQuartileCallback;
        return this;
    }

    public ArrayList<String> getVideoImpressionCallback() {
        return videoImpressionCallback;
    }

    public VideoAdAsset setVideoImpressionCallback(ArrayList<String> videoImpressionCallback) {
        this.videoImpressionCallback = videoImpressionCallback;
        return this;
    }

    public ArrayList<String> getVideoStartCallBack() {
        return videoStartCallBack;
    }

    public VideoAdAsset setVideoStartCallBack(ArrayList<String> videoStartCallBack) {
        this.videoStartCallBack = videoStartCallBack;
        return this;
    }

    public int getSequence() {
        return sequence;
    }

    public VideoAdAsset setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public ArrayList<String> getExtensions() {
        return extensions;
    }

    public VideoAdAsset setExtensions(ArrayList<String> extensions) {
        this.extensions = extensions;
        return this;
    }

    public String getViewableImpressionUrl() {
        return viewableImpressionUrl;
    }

    public VideoAdAsset setViewableImpressionUrl(String viewableImpressionUrl) {
        this.viewableImpressionUrl = viewableImpressionUrl;
        return this;
    }

    public VideoAdAsset setNotViewableUrl(String notViewableUrl) {
        this.notViewableUrl = notViewableUrl;
        return this;
    }

    public ArrayList<String> getAdVerifications() {
        return adVerifications;
    }

    public VideoAdAsset setAdVerifications(ArrayList<String> adVerifications) {
        this.adVerifications = adVerifications;
        return this;
    }

    /**
     * Folds the document fetched for this wrapper into this asset. Trackers, errors, impressions,
     * click trackers, companions, extensions and verifications are appended after this wrapper's
     * own; the media files, click-through and the fetched document's texts (title, duration, skip
     * offset, a further VASTAdTagURI, ...) are taken from it where it has them. The sequence stays
     * this wrapper's.
     */
    public VideoAdAsset merge(VideoAdAsset other) {
        if (other == null) return this;
        if (other.version != null) version = other.version;
        if (other.adSystem != null) adSystem = other.adSystem;
        if (other.adTitle != null) adTitle = other.adTitle;
        if (other.description != null) description = other.description;
        if (other.advertiser != null) advertiser = other.advertiser;
        if (other.VASTAdTagURI != null) VASTAdTagURI = other.VASTAdTagURI;
        if (other.duration != null) duration = other.duration;
        if (other.skipOffset != null) skipOffset = other.skipOffset;
        if (other.mediaFileList != null) mediaFileList = other.mediaFileList;
        if (other.clickThrough != null) clickThrough = other.clickThrough;
        if (other.viewableImpressionUrl != null) viewableImpressionUrl = other.viewableImpressionUrl;
        if (other.notViewableUrl != null) notViewableUrl = other.notViewableUrl;

        error = join(error, other.error);
        impression = join(impression, other.impression);
        clickTracking = join(clickTracking, other.clickTracking);
        staticResource = join(staticResource, other.staticResource);
        companionClickThrough = join(companionClickThrough, other.companionClickThrough);
        companionClickTracking = join(companionClickTracking, other.companionClickTracking);
        extensions = join(extensions, other.extensions);
        adVerifications = join(adVerifications, other.adVerifications);
        trackingEventProgressList = join(trackingEventProgressList, other.trackingEventProgressList);
        trackingEventList = join(trackingEventList, other.trackingEventList);

        // As after parsing, the per-event lists are the lists held in the event map.
        if (trackingEventList != null) {
            videoStartCallBack = trackingEventList.get(TrackingEvent.START.toString());
            videoFirstQuartileCallback = trackingEventList.get(TrackingEvent.FIRST_QUARTILE.toString());
            VideoMidpointCallback = trackingEventList.get(TrackingEvent.MID_POINT.toString());
            VideoThirdQuartileCallback = trackingEventList.get(TrackingEvent.THIRD_QUARTILE.toString());
            videoCompleteCallback = trackingEventList.get(TrackingEvent.COMPLETE.toString());
            videoImpressionCallback = trackingEventList.get(TrackingEvent.CREATIVE_VIEW.toString());
        }
        return this;
    }

    private static ArrayList<String> join(ArrayList<String> mine, ArrayList<String> theirs) {
        if (theirs == null) return mine;
        if (mine == null) return new ArrayList<>(theirs);
        mine.addAll(theirs);
        return mine;
    }

    private static HashMap<String, ArrayList<String>> join(HashMap<String, ArrayList<String>> mine,
                                                           HashMap<String, ArrayList<String>> theirs) {
        if (theirs == null) return mine;
        if (mine == null) mine = new HashMap<>();
        for (String key : theirs.keySet()) {
            mine.put(key, join(mine.get(key), theirs.get(key)));
        }
        return mine;
    }

    @Override
    public String toString() {
        // Prints the fields from version through clickTracking only; videoCompleteCallback,
        // staticResource, the companion lists and the quartile, midpoint, impression and start
        // callback lists are not included. Null fields print as the text null.
        return "VideoAdAsset{" +
                "version='" + version + '\'' +
                ", adSystem='" + adSystem + '\'' +
                ", adTitle='" + adTitle + '\'' +
                ", description='" + description + '\'' +
                ", advertiser='" + advertiser + '\'' +
                ", error=" + error +
                ", impression=" + impression +
                ", VASTAdTagURI='" + VASTAdTagURI + '\'' +
                ", duration='" + duration + '\'' +
                ", skipOffset='" + skipOffset + '\'' +
                ", trackingEventList=" + trackingEventList +
                ", trackingEventProgressList=" + trackingEventProgressList +
                ", mediaFileList=" + mediaFileList +
                ", clickThrough=" + clickThrough +
                ", clickTracking=" + clickTracking +
                '}';
    }

    /**
     * toString gives the name used when sending a tracker, while name() still gives the constant.
     * So FULLSCREEN.name() is "FULLSCREEN" and FULLSCREEN.toString() is "fullscreen", and
     * TrackingEvent.valueOf("fullscreen") throws because valueOf matches constant names.
     */
    public enum TrackingEvent {
        CREATIVE_VIEW("creativeView"),
        START("start"),
        FIRST_QUARTILE("firstQuartile"),
        MID_POINT("midpoint"),
        THIRD_QUARTILE("thirdQuartile"),
        COMPLETE("complete"),
        MUTE("mute"),
        UN_MUTE("unmute"),
        PAUSE("pause"),
        REWIND("rewind"),
        RESUME("resume"),
        FULLSCREEN("fullscreen"),
        EXIT_FULLSCREEN("exitFullscreen"),
        EXPAND("expand"),
        COLLAPSE("collapse"),
        ACCEPT_INVITATION_LINEAR("acceptInvitationLinear"),
        CLOSE_LINEAR("closeLinear"),
        SKIP("skip"),
        PROGRESS("progress");

        /**
         * Never null, since every constant passes a string literal.
         */
        private final String value;

        TrackingEvent(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Here String.valueOf just returns the stored text, because value is a non-null
            // String.
            return String.valueOf(this.value);
        }
    }
}
