/*
 * Keeps the server settings in sync and limits how often they are fetched, driven by onComplete
 * callbacks told apart by tag. A tag 5 command is a scheduled check that does one of three things.
 * In debuggable builds with local config on, it loads a bundled asset. While the saved interval
 * has not run out and the unit list is unchanged, it replays the cached settings. Otherwise it
 * issues an HTTP fetch tagged 1. The tag 1 completion stores the body, time and unit signature in
 * the AdMixerPolicy preferences and hands the body to the listener. It then schedules the next
 * check after the server interval, or after 30 seconds on failure. localRetryTimer holds the one
 * pending check.
 */
package com.mitetix.admixerssp.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.MixerHolder;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.common.core.AdRequestUrl;
import com.mitetix.admixerssp.common.core.AdRequestUrlParams;
import com.mitetix.admixerssp.di.ComponentRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Configuration synchronization and policy management component.
 * Handles downloading of server settings, implements cache throttle logic,
 * and manages the pre-fetch schedule based on server-provided 'interval'.
 */
public final class ConfigManager implements CommandCallback {
    private static final String TAG = "ConfigManager";
    
    /**
     * Kept as the application context, which lives as long as the process.
     */
    public final Context context;
    public final String mediaKey;
    /**
     * Set just before an HTTP fetch starts and cleared when its tag 1 completion arrives. While it
     * is set, a tag 5 check returns at once instead of starting a second fetch.
     */
    public final AtomicBoolean downloading = new AtomicBoolean(false);
    public boolean throttled = false;
    
    /**
     * The pending tag 5 check. Every place that schedules a new one cancels this one first, so at
     * most one is queued.
     */
    public DelayedCommand localRetryTimer;
    public DelayedCommand serverRetryTimer;
    /**
     * Receives the settings body on success and on cached replay. Its owner's mixer holder is used
     * to report failures.
     */
    public final SettingsSyncHandler configListener;

    public ConfigManager(Context context, String mediaKey, SettingsSyncHandler listener) {
        this.context     = context.getApplicationContext();
        this.mediaKey    = mediaKey;
        this.configListener = listener;
    }

    @Override
    public final void onComplete(Command command) {

        // Tag 5 is the check this class schedules on itself through DelayedCommand. Tag 1 in the
        // other branch is the finished HTTP fetch.
        if (command.getTag() == 5) {
            // LocalConfig DEBUG only: Check build flag before loading from assets
            boolean debuggable = false;
            // The asset is used only when the local-config switch is on and the app is built
            // debuggable. If reading the application info throws, debuggable stays false and the
            // normal flow runs.
            if (AdMixer.isLocalConfigEnabled()) {
                try {
                    int flags = context.getApplicationInfo().flags;
                    debuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                } catch (Exception e) {
                    // Application info unavailable — continue with the normal flow
                }
            }
            if (debuggable) {
                AdMixerLog.d(TAG, "[DEBUG] LocalConfig ON — loading assets/media-conf.json");
                try {
                    java.io.InputStream is = context.getAssets().open("media-conf.json");
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    String json = new String(buffer, java.nio.charset.StandardCharsets.UTF_8);
                    com.mitetix.admixerssp.support.AdResponse response =
                            com.mitetix.admixerssp.support.JSONUtils.parseResponse(json, false);
                    if (response.errorCode == 0 && response.body != null) {
                        JSONObject body = response.body;
                        // Calculate units signature for caching
                        AdUnitRegistry registry = ComponentRegistry.getInstance().get(AdUnitRegistry.class);
                        // Same signature the production path builds: unit ids sorted and joined by
                        // commas. For example, ids b and a give "a,b", and no units give an empty
                        // string.
                        String currentUnitsSig = "";
                        if (registry != null) {
                            java.util.ArrayList<String> uids =
                                    new java.util.ArrayList<>(registry.units.keySet());
                            java.util.Collections.sort(uids);
                            if (!uids.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                for (String uid : uids) {
                                    if (sb.length() > 0) sb.append(",");
                                    sb.append(uid);
                                }
                                currentUnitsSig = sb.toString();
                            }
                        }

                        // Recording the time and signature makes a later production check see a
                        // recent success. The interval key is not written here, so a throttle
                        // applies only if an earlier fetch saved one.
                        context.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE)
                                .edit()
                                .putLong("AdMixerLastConfigSuccessTime", System.currentTimeMillis())
                                .putString("AdMixerLastConfigJson", body.toString())
                                .putString("AdMixerLastConfigUnitsSig", currentUnitsSig)
                                .apply();
                        if (configListener != null) configListener.onSettingsReceived(body);
                        AdMixerLog.d(TAG, "[DEBUG] LocalConfig loaded successfully.");
                        return; // Skip network fetch in debug mode
                    } else {
                        AdMixerLog.w(TAG, "[DEBUG] LocalConfig parse failed (errorCode=" + response.errorCode + ")");
                    }
                } catch (Exception e) {
                    // Asset not found or parse error
                    AdMixerLog.w(TAG, "[DEBUG] LocalConfig load failed: " + e.getMessage() + " — falling back to server.");
                }

                // Notify failure if the config could not be loaded from assets or parsed.
                if (configListener != null) {
                    // If the asset is missing or does not parse, the listeners are told of the
                    // failure and the method returns with no network fetch and no timer.
                    MixerHolder holder = configListener.owner.mixerHolder;
                    if (holder != null) {
                        AdMixerLog.d("AdMixer", "[CALLBACK] Server settings sync failed. Checking cache or waiting for retry.");
                        holder.mixer.notifyServerConfigListeners();
                    }
                }
                return; // Stop here if debug config failed
            }

            // ── Normal Production Flow ──
            if (downloading.get()) {
                AdMixerLog.d(TAG, "[CHECK] Download in progress. Skipping.");
                return;
            }
            
            AdUnitRegistry reg = ComponentRegistry.getInstance().get(AdUnitRegistry.class);
            
            // Read last success time and interval from SharedPreferences
            long lastSuccessTime = context.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE)
                              .getLong("AdMixerLastConfigSuccessTime", 0);
            long savedIntervalMs = context.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE)
                              .getLong("AdMixerLastConfigIntervalMs", 0);
            
            long remain = 0;
            // remain is the time left in the current interval. With a 30-minute interval and a
            // last success 10 minutes ago, elapsed is 600000 ms and remain is 1200000 ms. No saved
            // interval, or no prior success, leaves remain at 0, which turns the throttle off.
            if (savedIntervalMs > 0 && lastSuccessTime > 0) {
                long elapsed = System.currentTimeMillis() - lastSuccessTime;
                if (elapsed < savedIntervalMs) {
                    remain = savedIntervalMs - elapsed;
                }
            }
            
            // Units signature; a change bypasses the throttle
            String lastUnitsSig = context.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE).getString("AdMixerLastConfigUnitsSig", "");
            String currentUnitsSig = "";
            if (reg != null) {
                java.util.ArrayList<String> uids = new java.util.ArrayList<>(reg.units.keySet());
                java.util.Collections.sort(uids);
                if (!uids.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String uid : uids) { if (sb.length() > 0) sb.append(","); sb.append(uid); }
                    currentUnitsSig = sb.toString();
                }
            }
            
            // A registered unit without data forces a fetch
            boolean hasMissingUnit = false;
            // A null value in the registry map marks an id that is registered but has no unit data
            // yet. The map is locked while its values are scanned.
            if (reg != null) {
                synchronized (reg.units) {
                    for (AdUnit ui : reg.units.values()) { if (ui == null) { hasMissingUnit = true; break; } }
                }
            }
            
            // Throttle only while the units list is unchanged
            if (!hasMissingUnit && remain > 0 && android.text.TextUtils.equals(lastUnitsSig, currentUnitsSig)) {
                // The cached body is replayed to the listener so units get settings without a
                // request, and a malformed cached string is silently ignored. The check is then
                // rescheduled for exactly remain ms; by then the interval has run out, so that
                // check will fetch.
                AdMixerLog.d(TAG, "[CHECK] Throttled. Using cache (Remain=" + remain + "ms)");
                // Inform the listener with the cached settings
                String cachedJsonStr = context.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE).getString("AdMixerLastConfigJson", null);
                if (!android.text.TextUtils.isEmpty(cachedJsonStr) && configListener != null) {
                    try { configListener.onSettingsReceived(new JSONObject(cachedJsonStr)); } catch (Exception ignored) {}
                }
                if (localRetryTimer != null) localRetryTimer.cancel();
                localRetryTimer = new DelayedCommand((int) remain, this);
                localRetryTimer.setTag(5);
                localRetryTimer.execute();
                return;
            }
            
            // If IFA acquisition is not complete, the basic config is still requested.
            String currentIfa = CommonUtils.cachedAdId;
            // A missing advertising id only changes the log; the request still goes out.
            if (currentIfa == null || android.text.TextUtils.isEmpty(currentIfa)) {
                AdMixerLog.d(TAG, "[ACTION] IFA NOT READY. Requesting Basic Config (MediaKey=***)");
            }
            
            AdMixerLog.d(TAG, "[ACTION] Requesting Server Config (MediaKey=***, Units=" + currentUnitsSig + ")");
            // Set before the request is built and run, so a tag 5 check that arrives before the
            // tag 1 completion is skipped.
            downloading.set(true);
            // The comma-joined unit ids go into the request parameters along with the media key
            // and the network type.
            AdRequestUrlParams params = new AdRequestUrlParams(Constants.mediaConfigUrl, mediaKey, currentUnitsSig);
            params.network = NetworkUtils.getNetworkType(context);
            AdRequestUrl url = new AdRequestUrl(params);
            
            HttpRequestCommand fetchCommand = new HttpRequestCommand(context, this);
            // Tagged 1 so that its completion is handled by the branch below.
            fetchCommand.setRetryCount(5);
            fetchCommand.setTag(1);
            fetchCommand.setUrl(url.buildUrl());
            fetchCommand.execute();
        } else if (command.getTag() == 1) {
            // Cleared before anything else, on success and failure alike, so the next tag 5 check
            // is free to fetch again.
            downloading.set(false);
            Object data = command.getData();
            // Anything other than an AdResponse with error code 0, null data included, takes the
            // failure branch.
            if (data instanceof AdResponse && ((AdResponse) data).errorCode == 0) {
                AdResponse response = (AdResponse) data;
                JSONObject body = response.body;
                
                // Success: Calculate units signature for caching
                AdUnitRegistry registry = ComponentRegistry.getInstance().get(AdUnitRegistry.class);
                // Recomputed at completion time, so the signature includes units registered while
                // the request was running.
                String currentUnitsSig = "";
                if (registry != null) {
                     java.util.ArrayList<String> uids = new java.util.ArrayList<>(registry.units.keySet());
                     java.util.Collections.sort(uids);
                     if (!uids.isEmpty()) {
                          StringBuilder sb = new StringBuilder();
                          for (String uid : uids) { if (sb.length() > 0) sb.append(","); sb.append(uid); }
                          currentUnitsSig = sb.toString();
                     }
                }

                // Success: Save to SharedPreferences
                context.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("AdMixerLastConfigSuccessTime", System.currentTimeMillis())
                        .putString("AdMixerLastConfigJson", body.toString())
                        .putString("AdMixerLastConfigUnitsSig", currentUnitsSig)
                        .apply();
                
                // Success callback
                if (configListener != null) configListener.onSettingsReceived(body);
                
                // Schedule next fetch
                JSONObject mediaData = body.optJSONObject("media");
                // Without a media object the interval is neither saved nor used to reschedule. No
                // next check is queued from here, and any interval saved earlier stays in force
                // for throttling.
                if (mediaData != null) {
                    // Save interval to SharedPreferences
                    long liveIntervalMs = mediaData.optLong("interval", 1800) * 1000L;
                    context.getSharedPreferences("AdMixerPolicy", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("AdMixerLastConfigIntervalMs", liveIntervalMs)
                            .apply();

                    long intervalSec = mediaData.optLong("interval", 1800);
                    long delayMs = intervalSec * 1000L;
                    // Cancelling first keeps at most one pending check. An interval of 0 schedules
                    // none, as a zero delay would fetch again at once, without end.
                    if (localRetryTimer != null) localRetryTimer.cancel();
                    if (delayMs > 0) {
                        localRetryTimer = new DelayedCommand((int) delayMs, this);
                        localRetryTimer.setTag(5);
                        localRetryTimer.execute();
                    }
                }
            } else {
                // Failure: retry in 30 seconds
                AdMixerLog.w(TAG, "[ERROR] Config request failed. Retrying in 30s.");

                // Notify failure so the cache can be checked or the retry awaited
                if (configListener != null) {
                    MixerHolder holder = configListener.owner.mixerHolder;
                    if (holder != null) {
                        AdMixerLog.d("AdMixer", "[CALLBACK] Server settings sync failed. Checking cache or waiting for retry.");
                        holder.mixer.notifyServerConfigListeners();
                    }
                }

                // A failed fetch is retried after a fixed 30000 ms whatever the server interval
                // is, and this replaces any pending check.
                long retryDelay = 30 * 1000L;
                if (localRetryTimer != null) localRetryTimer.cancel();
                localRetryTimer = new DelayedCommand((int) retryDelay, this);
                localRetryTimer.setTag(5);
                localRetryTimer.execute();
            }
        }
    }
}
