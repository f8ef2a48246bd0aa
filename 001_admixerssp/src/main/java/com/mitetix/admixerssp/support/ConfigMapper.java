/*
 * Turns the settings body into AdUnit objects, one for each entry of the adunits array. Each unit
 * carries its network entries in the order received. For every unit it copies display fields and
 * clamps the request type. It builds one network entry per known uid and pre-parses the entry's
 * key JSON into name/value pairs, which AdSelector later checks. An optional house-ad entry with
 * priority 999 is appended last. A missing adunits array yields an empty list. A unit lacking
 * adunit_id or adformat makes getString throw, and that ends the whole mapping.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.AdUnitConfig;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the server config JSON into domain objects (AdUnit, AdNetworkInfo).
 */
public final class ConfigMapper {
    
    public static ArrayList<AdUnit> mapAdUnits(JSONObject body) throws JSONException {
        AdMixerLog.d("ConfigMapper", "[STEP-TRACE: Data] Mapping server response to AdUnits.");
        ArrayList<AdUnit> unitList = new ArrayList<>();
        JSONArray adUnitArr = body.optJSONArray("adunits");
        
        if (adUnitArr != null) {
            for (int i = 0; i < adUnitArr.length(); i++) {
                JSONObject unitObj = adUnitArr.getJSONObject(i);
                String id = unitObj.getString("adunit_id");
                String format = unitObj.getString("adformat");
                
                AdMixerLog.d("ConfigMapper", "   [TRACE] Mapping Unit: " + id + " (" + format + ")");
                AdUnitConfig info = new AdUnitConfig(id, format);
                
                unitObj.optString("size");
                info.width = unitObj.optInt("width");
                info.height = unitObj.optInt("height");
                info.fullscreen = unitObj.optInt("fullscreen");
                // The server sends the close-button delay in seconds: 3 becomes 3000 ms, and a
                // missing value gives 0.
                info.closeButtonDelayMs = 1000 * unitObj.optInt("close_btn_delay");
                unitObj.optInt("house_ads_use");
                info.houseAdsUse = 1;
                info.callbackUrl = unitObj.optString("callback_url");
                info.interval = unitObj.optLong("interval");
                
                int rawReqType = unitObj.optInt("network_req_type");
                // Only types 1 through 6 are kept. 0, a missing field, or 7 all fall back to 1.
                final int adReqType = (rawReqType >= 1 && rawReqType <= 6) ? rawReqType : 1;
                
                JSONArray networks = unitObj.optJSONArray("networks");
                if (networks != null) {
                    // The unit's fullscreen value is copied onto every network entry, the house
                    // entry included.
                    final int isInterstitial = unitObj.optInt("fullscreen");
                    ArrayList<AdNetworkInfo> networkList = new ArrayList<>();
                    
                    for (int j = 0; j < networks.length(); j++) {
                        JSONObject networkObj = networks.getJSONObject(j);
                        final int adNetworkUid = networkObj.optInt("uid", 0);
                        // The uid picks the network type and so the adapter name. The separate id
                        // is what AdSelector matches against the attempted list.
                        AdNetworkType adNetType = com.mitetix.admixerssp.common.core.AdNetworkType.fromUid(adNetworkUid);
                        
                        // Unknown network UIDs are not added to the waterfall.
                        if (adNetType == com.mitetix.admixerssp.common.core.AdNetworkType.UNKNOWN) {
                            AdMixerLog.w("ConfigMapper", "[SDLC-3843] Unknown network uid=%d skipped (not added to waterfall).", adNetworkUid);
                            continue;
                        }
                        AdNetworkInfo adNetworkInfo = new AdNetworkInfo();
                        
                        adNetworkInfo.setUid(adNetworkUid);
                        adNetworkInfo.setId(networkObj.optInt("id", 0));
                        // The adapter name of the uid's type becomes the entry's name. AdSelector
                        // uses that name to look up the adapter class and its required keys.
                        adNetworkInfo.setName(adNetType.getAdapterName());
                        adNetworkInfo.setPriority(networkObj.optInt("priority", 0));
                        adNetworkInfo.setOriginalPortion(networkObj.optDouble("portion", 0.0));
                        // The rolling portion starts equal to the server portion, and AdSelector
                        // draws by the rolling value.
                        adNetworkInfo.setRollingPortion(adNetworkInfo.getOriginalPortion());
                        adNetworkInfo.setWidth(networkObj.optInt("width", 0));
                        adNetworkInfo.setHeight(networkObj.optInt("height", 0));
                        adNetworkInfo.setInterstitial(isInterstitial);
                        int finalReqType = (adReqType >= 1 && adReqType <= 6) ? adReqType : 1;
                        adNetworkInfo.setNetworkReqType(finalReqType);
                        
                        String keyRaw = networkObj.optString("key", "");
                        adNetworkInfo.setKeyInfo(keyRaw); // Set raw string for later use
                        
                        // Pre-parse the first key object into parsed keys
                        if (keyRaw != null && !keyRaw.isEmpty()) {
                            // Only the first object of the key array is read. For example,
                            // [{"app_id":"x","slot":""}] yields just app_id, because empty values
                            // are dropped. A parse failure is logged and the network is still
                            // added with no parsed keys, so an adapter that requires keys will
                            // fail AdSelector's config check.
                            try {
                                org.json.JSONArray keyArr = new org.json.JSONArray(keyRaw);
                                if (keyArr.length() > 0) {
                                    org.json.JSONObject keyObj = keyArr.optJSONObject(0);
                                    if (keyObj != null) {
                                        java.util.Iterator<String> keys = keyObj.keys();
                                        while (keys.hasNext()) {
                                            String k = keys.next();
                                            String v = keyObj.optString(k, "");
                                            if (!v.isEmpty()) adNetworkInfo.addParsedKey(k, v);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                AdMixerLog.w("ConfigMapper", "[WARN] Failed to pre-parse keys for %s: %s", adNetworkInfo.getName(), e.getMessage());
                            }
                        }
                        adNetworkInfo.setAdUnitId(id);
                        networkList.add(adNetworkInfo);
                        
                        AdMixerLog.d("ConfigMapper", "     [TRACE] Network: " + adNetworkInfo.getName() + 
                              " (Priority=" + adNetworkInfo.getPriority() + ", Portion=" + adNetworkInfo.getOriginalPortion() + ")");
                    }
                    
                    // When house_ads_use=1, a house-ad entry (priority 999) is appended
                    // to the waterfall, except for network_req_type=5.
                    if (unitObj.optInt("house_ads_use") == 1 && adReqType != 5) {
                        // The house entry uses the house type's uid as both uid and id. Its
                        // priority is 999, so an ascending priority sort puts it after entries
                        // with lower values. It is added only when the unit has a networks array.
                        AdNetworkInfo haNetwork = new AdNetworkInfo();
                        AdNetworkType haType = AdNetworkType.HOUSE;
                        haNetwork.setUid(haType.getUid());
                        haNetwork.setId(haType.getUid());
                        haNetwork.setName(haType.getAdapterName());
                        haNetwork.setPriority(999);
                        haNetwork.setAdUnitId(id);
                        haNetwork.setNetworkReqType(adReqType);
                        haNetwork.setInterstitial(unitObj.optInt("fullscreen"));
                        networkList.add(haNetwork);
                        AdMixerLog.d("ConfigMapper", "     [TRACE] [HOUSE] HouseAd appended to Waterfall list.");
                    }
                    // A unit with no networks array leaves info.networks as the config object set
                    // it.
                    info.networks = networkList;
                }
                unitList.add(new AdUnit(info));
            }
        }
        AdMixerLog.d("ConfigMapper", "   [TRACE] Total AdUnits mapped: " + unitList.size());
        return unitList;
    }
}
