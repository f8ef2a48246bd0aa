/*
 * Turns ad-server payloads into model objects: a JSON response envelope into an AdResponse, a
 * native-ad JSON string into a NativeAdAsset, and VAST XML into one or more VideoAdAsset objects.
 * The VAST path first converts the XML into a JSONObject through XmlParseContext and
 * XmlToJsonConverter. parseAd then handles each Ad and hands its InLine and Wrapper bodies to
 * parseAdContent, which relies on parseErrors, parseImpressions, extractText and optJsonArray.
 * optJsonArray accepts elements that occur once or many times, and extractText accepts a plain
 * string or an object with a "content" field. The VAST helpers append to lists the asset already
 * holds, so several passes over one asset (Ad level, then InLine, then Wrapper) accumulate URLs
 * rather than replace them.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.common.nativeads.NativeAdAsset;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains only static parsing helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class JSONUtils {

    /**
     * Never throws: any failure still returns an AdResponse, with errorCode set to the JSON
     * parsing error code and a fixed message. On success, errorCode and errorMsg come from the
     * envelope and body holds the most specific data object found.
     */
    public static AdResponse parseResponse(String response, boolean validateSignature) {
        AdResponse adResponse = new AdResponse();
        JSONObject responseJSON;
        try {
            responseJSON = new JSONObject(response);
            boolean success = responseJSON.optBoolean("success", false);
            // Gives the default code when no error_code is present. For example, "success":true
            // yields 0, while a false or missing success yields 200.
            adResponse.errorCode = success ? 0 : 200;
            String errorCode = responseJSON.optString("error_code");
            // A non-empty error_code overrides the success-based value, even when success is true.
            // A non-numeric value such as "abc" falls back to 200 rather than failing the whole
            // parse.
            if (errorCode != null && !errorCode.isEmpty()) {
                try {
                    adResponse.errorCode = Integer.parseInt(errorCode);
                } catch (NumberFormatException ne) {
                    adResponse.errorCode = 200;
                }
            }
            adResponse.errorMsg = responseJSON.optString("error_message");
            // body is left unset when "data" is absent or not an object. Otherwise it starts as
            // the whole data object and is narrowed further below.
            JSONObject dataJSON = responseJSON.optJSONObject("data");
            if (dataJSON != null) {
                adResponse.body = dataJSON;
                JSONObject houseAds = dataJSON.optJSONObject("house_ads");
                JSONObject ads = dataJSON.optJSONObject("ads");
                // house_ads takes precedence over ads when both are present. Only when neither is
                // an object does body remain the full data object.
                if (houseAds != null) {
                    adResponse.body = houseAds;
                } else if (ads != null) {
                    adResponse.body = ads;
                }
            }

            if (validateSignature == true) {
                // SHA-1 hex digest of the response; the formatted bytes are not kept
                byte[] digests = MessageDigest.getInstance("SHA-1").digest(response.getBytes());
                for (byte b : digests) {
                    String.format("%02x", b);
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also covers Errors and a MessageDigest failure, not just
            // malformed JSON. Each of these overwrites any error code and message already set from
            // the envelope.
            AdMixerLog.w(e);
            adResponse.errorCode = ErrorCode.JSON_PARSING_ERROR.getCode();
            adResponse.errorMsg = "Invalid JSON Format";
        }
        return adResponse;
    }

    /**
     * Returns null on any failure. A missing "native" field or a missing "assets" array makes the
     * JSON constructor or getJSONArray throw, which leads to null. Optional sections (link,
     * eventtrackers, ext.privacy) are set only when present, so their getters may stay at whatever
     * NativeAdAsset starts with.
     */
    public static NativeAdAsset parseNativeAdAsset(String nativeResp) {
        NativeAdAsset adAsset = new NativeAdAsset();
        try {
            JSONObject nativeO = new JSONObject(nativeResp);
            // Reading "native" with optString and re-parsing it works whether the field holds a
            // nested object or a JSON-encoded string. A missing field gives "", which cannot be
            // parsed and leads to the null return.
            JSONObject root = new JSONObject(nativeO.optString("native"));
            JSONArray assets = root.getJSONArray("assets");

            for (int i = 0; i < assets.length(); i++) {
                JSONObject o = assets.getJSONObject(i);

                // Each asset's id is compared as a string against every AssetType in turn. If two
                // assets share an id, the later one in the array overwrites the earlier value.
                if (o.optString("id").equals(NativeAdAsset.AssetType.TITLE_ASSET.toString())) {
                    JSONObject title = o.optJSONObject("title");
                    if (title != null) {
                        adAsset.setTitle(title.optString("text"));
                    }
                }

                if (o.optString("id").equals(NativeAdAsset.AssetType.ADVERTISER_ASSET.toString())) {
                    JSONObject data = o.optJSONObject("data");
                    if (data != null) {
                        adAsset.setAdvertiser(data.optString("value"));
                    }
                }

                if (o.optString("id").equals(NativeAdAsset.AssetType.CTA_ASSET.toString())) {
                    JSONObject data = o.optJSONObject("data");
                    if (data != null) {
                        adAsset.setCta(data.optString("value"));
                    }
                }

                if (o.optString("id").equals(NativeAdAsset.AssetType.DESCRIPTION_ASSET.toString())) {
                    JSONObject data = o.optJSONObject("data");
                    if (data != null) {
                        adAsset.setDescription(data.optString("value"));
                    }
                }

                if (o.optString("id").equals(NativeAdAsset.AssetType.MAIN_IMAGE_ASSET.toString())) {
                    JSONObject img = o.optJSONObject("img");
                    if (img != null) {
                        adAsset.setMainImage(img.optString("url"));
                    }
                }

                if (o.optString("id").equals(NativeAdAsset.AssetType.ICON_IMAGE_ASSET.toString())) {
                    JSONObject img = o.optJSONObject("img");
                    if (img != null) {
                        adAsset.setIconImage(img.optString("url"));
                    }
                }

                if (o.optString("id").equals(NativeAdAsset.AssetType.MAIN_VIDEO_ASSET.toString())) {
                    JSONObject video = o.optJSONObject("video");
                    if (video != null) {
                        adAsset.setVideoVAST(video.optString("vasttag"));
                    }
                }
            }

            if (root.has("link")) {
                JSONObject link = root.getJSONObject("link");
                LinkedHashMap<String, String> linkList = new LinkedHashMap<>();
                // The link map always has a "url" entry once "link" exists, holding an empty
                // string when no url is given.
                linkList.put("url", link.optString("url"));
                adAsset.setLink(linkList);

                if (link.has("clicktrackers")) {

                    JSONArray clickTrackers = link.getJSONArray("clicktrackers");
                    LinkedHashMap<String, String> clickTrackerList = new LinkedHashMap<>();
                    for (int i = 0; i < clickTrackers.length(); i++) {
                        // Click trackers are keyed by their array index as a string ("0", "1", …),
                        // and the LinkedHashMap keeps them in array order.
                        clickTrackerList.put(String.valueOf(i), clickTrackers.optString(i));
                    }
                    adAsset.setClickTrackers(clickTrackerList);
                }
            }

            if (root.has("eventtrackers")) {
                JSONArray eventTrackers = root.getJSONArray("eventtrackers");
                LinkedHashMap<String, String> eventTrackerList = new LinkedHashMap<>();
                for (int i = 0; i < eventTrackers.length(); i++) {
                    JSONObject o = eventTrackers.getJSONObject(i);
                    if (o.has("event")) {
                        // Only trackers whose event equals "1" are kept. The key is the tracker's
                        // original index, so gaps can appear: entries with events 2 and 1 produce
                        // the single key "1".
                        if (o.optString("event").equals("1")) {
                            if (o.has("url")) {
                                eventTrackerList.put(String.valueOf(i), o.optString("url"));
                            }
                        }
                    }
                }
                adAsset.setEventTrackers(eventTrackerList);
            }

            if (root.has("ext")) {
                JSONObject ext = root.getJSONObject("ext");
                if (ext.has("privacy")) {
                    JSONObject privacy = ext.getJSONObject("privacy");
                    // Privacy data is stored only when both imageurl and clickurl exist. If either
                    // is missing, no privacy map is set at all.
                    if (privacy.has("imageurl") && privacy.has("clickurl")) {
                        LinkedHashMap<String, String> privacyList = new LinkedHashMap<>();
                        privacyList.put("imageurl", privacy.optString("imageurl"));
                        privacyList.put("clickurl", privacy.optString("clickurl"));
                        adAsset.setPrivacy(privacyList);
                    }
                }
            }
        } catch (Throwable e) {
            AdMixerLog.e(e.getMessage());
            return null;
        }
        return adAsset;
    }

    /**
     * Returns only the first Ad of the document, or null when the input is empty, lacks a VAST
     * root or Ad element, or fails to parse. Parsing exceptions are logged and swallowed.
     */
    public static VideoAdAsset parseVideoAd(String videoAdXML) {
        if (videoAdXML == null || videoAdXML.isEmpty()) return null;
        try {
            XmlParseContext parser = new XmlParseContext(videoAdXML);
            JSONObject vast = new XmlToJsonConverter(parser).json;
            if (vast == null) return null;
            if (!vast.has("VAST")) return null;
            JSONObject vastNode = vast.optJSONObject("VAST");
            if (vastNode == null) return null;

            String version = vastNode.optString("version");
            // The major version is passed down so that VAST 4-only elements are read only when it
            // is at least 4.
            int majorVersion = VideoAdAsset.parseMajorVersion(version);

            // optJsonArray makes a single Ad element and several Ad elements look the same here.
            JSONArray adArray = optJsonArray(vastNode, "Ad");
            if (adArray == null || adArray.length() == 0) return null;

            JSONObject adObject = adArray.optJSONObject(0);
            if (adObject == null) return null;

            VideoAdAsset asset = new VideoAdAsset();
            asset.setVersion(version);
            parseAd(adObject, asset, majorVersion);
            return asset;

        } catch (Exception e) {
            AdMixerLog.w(e);
        }
        return null;
    }

    /**
     * Parses the whole document to decide. A wrapper with a non-blank VASTAdTagURI counts as
     * renderable without any media, and otherwise at least one non-blank media file URL is needed.
     */
    public static boolean hasRenderableVideo(String videoAdXML) {
        if (videoAdXML == null || videoAdXML.isEmpty()) return false;

        try {
            VideoAdAsset videoAd = parseVideoAd(videoAdXML);
            if (videoAd == null) {
                return false;
            }

            if (videoAd.getVASTAdTagURI() != null && !videoAd.getVASTAdTagURI().trim().isEmpty()) {
                return true;
            }

            if (videoAd.getMediaFileList() != null) {
                for (String mediaUrl : videoAd.getMediaFileList()) {
                    if (mediaUrl != null && !mediaUrl.trim().isEmpty()) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            AdMixerLog.w("JSONUtils.hasRenderableVideo check failed: " + t.getMessage());
        }

        return false;
    }

    /**
     * Unlike parseVideoAd, this never returns null: empty or invalid input, or a parse failure,
     * yields an empty or partial list. Each Ad object gets its own VideoAdAsset carrying the
     * document-level version.
     */
    public static ArrayList<VideoAdAsset> parseVideoAds(String videoAdXML) {
        ArrayList<VideoAdAsset> adList = new ArrayList<>();
        if (videoAdXML == null || videoAdXML.isEmpty()) return adList;
        try {
            XmlParseContext parser = new XmlParseContext(videoAdXML);
            JSONObject vast = new XmlToJsonConverter(parser).json;
            if (vast == null) return adList;
            if (!vast.has("VAST")) return adList;
            JSONObject vastNode = vast.optJSONObject("VAST");
            if (vastNode == null) return adList;

            String version = vastNode.optString("version");
            int majorVersion = VideoAdAsset.parseMajorVersion(version);

            JSONArray adArray = optJsonArray(vastNode, "Ad");
            if (adArray == null) return adList;

            for (int i = 0; i < adArray.length(); i++) {
                JSONObject adObject = adArray.optJSONObject(i);
                if (adObject != null) {
                    VideoAdAsset asset = new VideoAdAsset();
                    asset.setVersion(version);
                    parseAd(adObject, asset, majorVersion);
                    adList.add(asset);
                }
            }

            if (adList.size() > 1) {
                // Orders ads by sequence, so sequences 2, 1 become 1, 2. Collections.sort is
                // stable, so ads with equal sequence values keep document order.
                Collections.sort(adList, (a, b) -> Integer.compare(a.getSequence(), b.getSequence()));
            }

        } catch (Exception e) {
            AdMixerLog.w(e);
        }
        return adList;
    }

    /**
     * Fills one asset from a single Ad element. Ad-level Error and Impression URLs are appended
     * first, then the InLine body, then the Wrapper body. Both bodies are processed when both are
     * present, so their lists merge and their text fields overwrite one another in that order.
     */
    public static void parseAd(JSONObject ad, VideoAdAsset asset, int majorVersion) {
        if (ad.has("sequence")) {
            // A sequence attribute that is present but not an integer is stored as -1.
            asset.setSequence(ad.optInt("sequence", -1));
        }

        parseErrors(ad, asset);
        parseImpressions(ad, asset);

        JSONObject inLine = ad.optJSONObject("InLine");
        JSONObject wrapper = ad.optJSONObject("Wrapper");

        if (inLine != null) {
            parseAdContent(inLine, asset, majorVersion);
        }
        if (wrapper != null) {
            parseAdContent(wrapper, asset, majorVersion);
            // Only the wrapper supplies VASTAdTagURI. A blank or "null" text leaves any earlier
            // value in place, since extractText returns null for it.
            String vastAdTagUri = extractText(wrapper.opt("VASTAdTagURI"));
            if (vastAdTagUri != null) {
                asset.setVASTAdTagURI(vastAdTagUri);
            }
        }
    }

    /**
     * Scalar fields such as AdTitle and Duration are overwritten on each call, while list fields
     * are appended to the asset's existing lists. Elements are read from the InLine or Wrapper
     * node as produced by the XML-to-JSON conversion.
     */
    public static void parseAdContent(JSONObject node, VideoAdAsset asset, int majorVersion) {
        if (node.has("AdSystem")) {
            // Called whenever the key exists, so an empty element sets the field to null.
            asset.setAdSystem(extractText(node.opt("AdSystem")));
        }
        if (node.has("AdTitle")) {
            asset.setAdTitle(extractText(node.opt("AdTitle")));
        }
        if (node.has("Description")) {
            asset.setDescription(extractText(node.opt("Description")));
        }
        if (node.has("Advertiser")) {
            asset.setAdvertiser(extractText(node.opt("Advertiser")));
        }

        // Body-level errors and impressions are appended after any Ad-level ones already on the
        // asset.
        parseErrors(node, asset);
        parseImpressions(node, asset);

        // Extensions
        JSONObject extensions = node.optJSONObject("Extensions");
        if (extensions != null) {
            JSONArray extensionArray = optJsonArray(extensions, "Extension");
            if (extensionArray != null) {
                ArrayList<String> extList = (asset.getExtensions() == null) ? new ArrayList<>() : asset.getExtensions();
                for (int i = 0; i < extensionArray.length(); i++) {
                    Object raw = extensionArray.opt(i);
                    // Each Extension is stored as its toString form, which is JSON text when the
                    // element converted to an object.
                    if (raw != null) extList.add(raw.toString());
                }
                if (!extList.isEmpty()) asset.setExtensions(extList);
            }
        }

        // VAST 4.x ViewableImpression
        JSONObject viewable;
        // For documents below major version 4, ViewableImpression is ignored even if present.
        if (majorVersion >= 4 && node.has("ViewableImpression")) {
            viewable = node.optJSONObject("ViewableImpression");
            if (viewable != null) {
                // Both setters run whenever the object exists, so a missing Viewable or
                // NotViewable child sets that field to null.
                asset.setViewableImpressionUrl(extractText(viewable.opt("Viewable")));
                asset.setNotViewableUrl(extractText(viewable.opt("NotViewable")));
            }
        }

        // VAST 4.x AdVerifications
        JSONObject adVerifications;
        if (majorVersion >= 4 && node.has("AdVerifications")) {
            adVerifications = node.optJSONObject("AdVerifications");
            if (adVerifications != null) {
                JSONArray verificationArray = optJsonArray(adVerifications, "Verification");
                if (verificationArray != null) {
                    ArrayList<String> verList = (asset.getAdVerifications() == null) ? new ArrayList<>() : asset.getAdVerifications();
                    for (int i = 0; i < verificationArray.length(); i++) {
                        JSONObject v = verificationArray.optJSONObject(i);
                        if (v != null) {
                            // Only the JavaScriptResource text of each Verification is collected.
                            // Other verification children are ignored.
                            String src = extractText(v.opt("JavaScriptResource"));
                            if (src != null) verList.add(src);
                        }
                    }
                    if (!verList.isEmpty()) asset.setAdVerifications(verList);
                }
            }
        }

        JSONObject creatives = node.optJSONObject("Creatives");
        if (creatives != null) {
            JSONArray creativeArray = optJsonArray(creatives, "Creative");
            // Returning here ends the method, but creatives are its last step, so earlier fields
            // are already stored.
            if (creativeArray == null) return;

            for (int i = 0; i < creativeArray.length(); i++) {
                JSONObject creative = creativeArray.optJSONObject(i);
                if (creative == null) continue;

                JSONObject companionAds = creative.optJSONObject("CompanionAds");
                if (companionAds != null) {
                    JSONArray companionArray = optJsonArray(companionAds, "Companion");

                    if (companionArray != null) {
                        // Companion lists are stored even when nothing was added, so their getters
                        // become non-null once a Companion array exists. Other list fields are set
                        // only when non-empty.
                        ArrayList<String> staticList = (asset.getStaticResource() == null) ? new ArrayList<>() : asset.getStaticResource();
                        ArrayList<String> clickThroughList = (asset.getCompanionClickThrough() == null) ? new ArrayList<>() : asset.getCompanionClickThrough();
                        ArrayList<String> clickTrackingList = (asset.getCompanionClickTracking() == null) ? new ArrayList<>() : asset.getCompanionClickTracking();

                        for (int j = 0; j < companionArray.length(); j++) {
                            JSONObject comp = companionArray.optJSONObject(j);
                            if (comp == null) continue;

                            String url = extractText(comp.opt("StaticResource"));
                            if (url != null) staticList.add(url);

                            url = extractText(comp.opt("CompanionClickThrough"));
                            if (url != null) clickThroughList.add(url);

                            url = extractText(comp.opt("CompanionClickTracking"));
                            if (url != null) clickTrackingList.add(url);
                        }

                        asset.setStaticResource(staticList);
                        asset.setCompanionClickThrough(clickThroughList);
                        asset.setCompanionClickTracking(clickTrackingList);
                    }
                }

                JSONObject linear = creative.optJSONObject("Linear");
                if (linear != null) {
                    // With several Linear creatives, the last creative's Duration and skipoffset
                    // win.
                    if (linear.has("Duration")) {
                        asset.setDuration(extractText(linear.opt("Duration")));
                    }

                    if (linear.has("skipoffset")) {
                        // skipoffset is read with optString as a plain value on the Linear object,
                        // not through extractText, so it is not trimmed.
                        asset.setSkipOffset(linear.optString("skipoffset"));
                    }

                    JSONObject videoClicks = linear.optJSONObject("VideoClicks");
                    if (videoClicks != null) {
                        // Each Linear contributes at most one ClickThrough, appended to the URLs
                        // from earlier creatives.
                        String text = extractText(videoClicks.opt("ClickThrough"));
                        if (text != null) {
                            ArrayList<String> list = (asset.getClickThrough() == null) ? new ArrayList<>() : asset.getClickThrough();
                            list.add(text);
                            asset.setClickThrough(list);
                        }

                        JSONArray clickTrackingArray = optJsonArray(videoClicks, "ClickTracking");
                        if (clickTrackingArray != null) {
                            ArrayList<String> list = (asset.getClickTracking() == null) ? new ArrayList<>() : asset.getClickTracking();
                            for (int j = 0; j < clickTrackingArray.length(); j++) {
                                String url = extractText(clickTrackingArray.opt(j));
                                if (url != null) list.add(url);
                            }
                            asset.setClickTracking(list);
                        }
                    }

                    JSONObject trackingEvents = linear.optJSONObject("TrackingEvents");
                    if (trackingEvents != null) {
                        JSONArray trackingArray = optJsonArray(trackingEvents, "Tracking");
                        if (trackingArray != null) {
                            HashMap<String, ArrayList<String>> eventList = (asset.getTrackingEventList() == null) ? new HashMap<>() : asset.getTrackingEventList();
                            HashMap<String, ArrayList<String>> progressEventList = (asset.getTrackingEventProgressList() == null) ? new HashMap<>() : asset.getTrackingEventProgressList();

                            for (int j = 0; j < trackingArray.length(); j++) {
                                JSONObject track = trackingArray.optJSONObject(j);
                                if (track == null) continue;

                                String event = track.optString("event");
                                // The URL is the text content of the Tracking element itself,
                                // while event and offset are read as its plain fields. Entries
                                // without an event or a usable URL are skipped.
                                String url = extractText(track);
                                if (event == null || event.isEmpty() || url == null) continue;

                                // Progress events are keyed by offset: event "progress" with
                                // offset "00:00:05" becomes "progress_00:00:05", while one without
                                // offset stays "progress". URLs for the same key accumulate in one
                                // list.
                                if ("progress".equals(event)) {
                                    String offset = track.optString("offset");
                                    String finalKey = event;
                                    if (offset != null && !offset.isEmpty()) {
                                        finalKey = event + "_" + offset;
                                    }
                                    if (!progressEventList.containsKey(finalKey)) {
                                        progressEventList.put(finalKey, new ArrayList<>());
                                    }
                                    progressEventList.get(finalKey).add(url);
                                } else {
                                    if (!eventList.containsKey(event)) {
                                        eventList.put(event, new ArrayList<>());
                                    }
                                    eventList.get(event).add(url);
                                }
                            }

                            // Maps are stored only when non-empty. Because an existing map is
                            // reused, events from several creatives merge.
                            if (!eventList.isEmpty()) asset.setTrackingEventList(eventList);
                            if (!progressEventList.isEmpty()) asset.setTrackingEventProgressList(progressEventList);

                            // The callback setters receive the same list objects held in
                            // eventList, not copies, so both views see the same URLs.
                            if (eventList.containsKey(VideoAdAsset.TrackingEvent.START.toString())) {
                                asset.setVideoStartCallBack(eventList.get(VideoAdAsset.TrackingEvent.START.toString()));
                            }
                            if (eventList.containsKey(VideoAdAsset.TrackingEvent.COMPLETE.toString())) {
                                asset.setVideoCompleteCallback(eventList.get(VideoAdAsset.TrackingEvent.COMPLETE.toString()));
                            }
                            if (eventList.containsKey(VideoAdAsset.TrackingEvent.FIRST_QUARTILE.toString())) {
                                asset.setVideoFirstQuartileCallback(eventList.get(VideoAdAsset.TrackingEvent.FIRST_QUARTILE.toString()));
                            }
                            if (eventList.containsKey(VideoAdAsset.TrackingEvent.MID_POINT.toString())) {
                                asset.setVideoMidpointCallback(eventList.get(VideoAdAsset.TrackingEvent.MID_POINT.toString()));
                            }
                            if (eventList.containsKey(VideoAdAsset.TrackingEvent.THIRD_QUARTILE.toString())) {
                                asset.setVideoThirdQuartileCallback(eventList.get(VideoAdAsset.TrackingEvent.THIRD_QUARTILE.toString()));
                            }
                            if (eventList.containsKey(VideoAdAsset.TrackingEvent.CREATIVE_VIEW.toString())) {
                                // creativeView URLs are passed to the impression callback.
                                asset.setVideoImpressionCallback(eventList.get(VideoAdAsset.TrackingEvent.CREATIVE_VIEW.toString()));
                            }
                        }
                    }

                    JSONObject mediaFiles = linear.optJSONObject("MediaFiles");
                    if (mediaFiles != null) {
                        JSONArray mediaFileArray = optJsonArray(mediaFiles, "MediaFile");
                        if (mediaFileArray != null) {
                            ArrayList<String> list = (asset.getMediaFileList() == null) ? new ArrayList<>() : asset.getMediaFileList();

                            for (int j = 0; j < mediaFileArray.length(); j++) {
                                // A MediaFile may convert to a plain string or an object. For an
                                // object, its own content is tried first, then a "URL" child, then
                                // a "node" child. Entries yielding none of these are skipped.
                                Object item = mediaFileArray.opt(j);
                                String url = null;
                                if (item != null) {
                                    if (item instanceof String) {
                                        url = extractText(item);
                                    } else if (item instanceof JSONObject) {
                                        JSONObject obj = (JSONObject) item;
                                        url = extractText(obj);
                                        if (url == null) {
                                            url = extractText(obj.opt("URL"));
                                        }
                                        if (url == null) {
                                            url = extractText(obj.opt("node"));
                                        }
                                    }
                                }
                                if (url != null) list.add(url);
                            }
                            if (!list.isEmpty()) asset.setMediaFileList(list);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends every usable Error URL to the asset's error list. The list is stored only when it
     * ends up non-empty, so a node without Error leaves the asset unchanged.
     */
    public static void parseErrors(JSONObject node, VideoAdAsset asset) {
        JSONArray errorArray = optJsonArray(node, "Error");
        if (errorArray != null) {
            ArrayList<String> list = (asset.getError() == null) ? new ArrayList<>() : asset.getError();
            for (int j = 0; j < errorArray.length(); j++) {
                String url = extractText(errorArray.opt(j));
                if (url != null) list.add(url);
            }
            if (!list.isEmpty()) asset.setError(list);
        }
    }

    /**
     * Works the same way as parseErrors for Impression elements. Calling both for the Ad and for
     * its body merges their URLs in call order.
     */
    public static void parseImpressions(JSONObject node, VideoAdAsset asset) {
        JSONArray impressionArray = optJsonArray(node, "Impression");
        if (impressionArray != null) {
            ArrayList<String> list = (asset.getImpression() == null) ? new ArrayList<>() : asset.getImpression();
            for (int j = 0; j < impressionArray.length(); j++) {
                String url = extractText(impressionArray.opt(j));
                if (url != null) list.add(url);
            }
            if (!list.isEmpty()) asset.setImpression(list);
        }
    }

    /**
     * Returns trimmed text, or null when there is nothing usable. For example, " null " gives
     * null, and an object without "content" gives "" from optString, which also gives null. Any
     * value that is neither a String nor a JSONObject, such as a number, gives null.
     */
    public static String extractText(Object value) {
        if (value == null) return null;
        String text = null;
        if (value instanceof String) {
            text = (String) value;
        } else if (value instanceof JSONObject) {
            text = ((JSONObject) value).optString("content");
        }

        if (text != null) {
            text = text.trim();
            if (text.isEmpty() || "null".equalsIgnoreCase(text)) return null;
        }
        return text;
    }

    /**
     * Returns an array for a present array value. A single JSONObject or String becomes a
     * one-element array, so one Ad and many Ads are handled alike. A missing key, or any other
     * value type such as a number or boolean, gives null.
     */
    public static JSONArray optJsonArray(JSONObject parent, String key) {
        if (!parent.has(key)) return null;
        Object value = parent.opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        } else if (value instanceof JSONObject || value instanceof String) {
            JSONArray singleArray = new JSONArray();
            singleArray.put(value);
            return singleArray;
        }
        return null;
    }
}
