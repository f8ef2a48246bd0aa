package com.mitetix.admixerssp.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.command.AdvertisingIdCommand;
import com.mitetix.admixerssp.common.core.AXAdInfo;
import com.mitetix.admixerssp.common.debug.AdEventLogger;
import com.mitetix.admixerssp.di.ComponentRegistry;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;
import com.mitetix.admixerssp.support.AdUnit;
import com.mitetix.admixerssp.support.AdUnitPortionChecker;
import com.mitetix.admixerssp.support.AdUnitRegistry;
import com.mitetix.admixerssp.support.AdapterVersionHolder;
import com.mitetix.admixerssp.support.CommonUtils;
import com.mitetix.admixerssp.support.ConfigCallback;
import com.mitetix.admixerssp.support.ConfigManager;
import com.mitetix.admixerssp.support.ConfigRepositoryImpl;
import com.mitetix.admixerssp.support.DelayedCommand;
import com.mitetix.admixerssp.support.SettingsSyncHandler;
import com.mitetix.admixerssp.support.SharedInstances;
import com.mitetix.admixerssp.support.SharedPrefs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the SDK. An app calls {@link #init(Context, String, ArrayList)} once, before any ad
 * is loaded; every other member serves the SDK's own classes. The one instance is SharedMixer.mixer.
 */
public final class AdMixer {
    private static final String TAG = "AdMixer";

    private static PrivacyConsent privacyConsent;

    public Context context;
    public AdUnitPortionChecker configHolder;

    private String mediaKey;
    private AdUnitRegistry registry;
    private ConfigManager configManager;
    private AdvertisingIdCommand adIdCommand;
    private String adapterName;
    private AdInfo currentAdInfo;
    private final Map<String, List<ServerConfigListener>> serverConfigListeners = new HashMap<>();

    AdMixer() {
    }

    public static AdMixer getInstance() {
        return SharedMixer.mixer;
    }

    /**
     * Starts the SDK: registers the ad units, wires the config chain and starts the first config
     * check against the server. Loads for units not given here fail.
     */
    public static void init(Context ctx, String mediaKey, ArrayList<String> adUnitIds) {
        AdMixer m = getInstance();
        Context app = ctx.getApplicationContext();
        m.context = app;
        m.mediaKey = mediaKey;
        ComponentRegistry.initDefault(app);
        m.registry = ComponentRegistry.getInstance().get(AdUnitRegistry.class);
        if (adUnitIds != null) {
            for (String id : adUnitIds) m.registry.registerAdUnit(id);
        }
        m.configHolder = ComponentRegistry.getInstance().get(AdUnitPortionChecker.class);
        ConfigRepositoryImpl configRepo = (ConfigRepositoryImpl) ComponentRegistry.getInstance().get(ConfigCallback.class);
        configRepo.mixerHolder = new MixerHolder(m);
        m.configManager = new ConfigManager(app, mediaKey, new SettingsSyncHandler(configRepo));
        configRepo.listener = m.configManager;

        CommonUtils.restoreAdIdFromCache(app);
        m.adIdCommand = new AdvertisingIdCommand(app, null);
        m.adIdCommand.execute();
        AdapterVersionHolder.versionManager.discoverAdapters();
        AdEventLogger.getInstance().init(app);
        if (app instanceof Application) {
            ((Application) app).unregisterActivityLifecycleCallbacks(SharedInstances.fullscreenCallbacks);
            ((Application) app).registerActivityLifecycleCallbacks(SharedInstances.fullscreenCallbacks);
        }
        m.loadConfig(5);
    }

    public static void setPrivacyConsent(PrivacyConsent consent) {
        privacyConsent = consent;
    }

    public static PrivacyConsent getPrivacyConsent() {
        return privacyConsent;
    }

    /** -1 while the app has not said, else its COPPA value (0 or 1). */
    public static int getTagForChildDirectedTreatment() {
        PrivacyConsent consent = privacyConsent;
        return consent != null && consent.hasCoppa() ? consent.getCoppaChildDirected() : -1;
    }

    /** The asset config (assets/media-conf.json) is never enabled by the public surface. */
    public static boolean isLocalConfigEnabled() {
        return false;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public AdUnit getAdUnit(String adUnitId) {
        return registry != null ? registry.getAdUnit(adUnitId) : null;
    }

    /** Unit width in dp. */
    public int getWidth(String adUnitId) {
        AdUnit unit = getAdUnit(adUnitId);
        return unit != null ? unit.width : 0;
    }

    /** Unit height in dp. */
    public int getHeight(String adUnitId) {
        AdUnit unit = getAdUnit(adUnitId);
        return unit != null ? unit.height : 0;
    }

    /** network_req_type of the current unit; 1 (waterfall) when unknown. */
    public int getNetworkReqType() {
        AdUnit unit = currentAdInfo != null ? getAdUnit(currentAdInfo.getAdUnitId()) : null;
        if (unit == null || unit.networks == null || unit.networks.isEmpty()) return 1;
        return unit.networks.get(0).getNetworkReqType();
    }

    public String getVideoType(String adUnitId) {
        AdUnit unit = getAdUnit(adUnitId);
        AXAdInfo.VideoAdType type = unit != null && Constants.ADFORMAT_REWARD.equals(unit.format)
                ? AXAdInfo.VideoAdType.Reward : AXAdInfo.VideoAdType.NONE;
        return String.valueOf(type.ordinal());
    }

    public String getVideoPlacement(String adUnitId) {
        return "0";
    }

    public int getSdkBg() {
        return context == null ? 0 : context.getSharedPreferences("com.mitetix.admixerssp", 0).getInt("bg_req_yn", 0);
    }

    /** The network chosen for the current load ("" or "AdMixer" lets the SDK's own loaders request). */
    public String getAdapterName() {
        return adapterName;
    }

    public void setAdapterName(String name) {
        adapterName = name;
    }

    /** Installed adapters and their versions as JSON, e.g. {"AdMixer":"2.2.0"}. */
    public String getAdapterVersionString() {
        synchronized (AdapterVersionHolder.versionManager) {
            return new JSONObject(AdapterVersionHolder.versionManager.versions).toString();
        }
    }

    public AdInfo getCurrentAdInfo() {
        return currentAdInfo;
    }

    public void setCurrentAdInfo(AdInfo adInfo) {
        currentAdInfo = adInfo;
    }

    public void increaseAdSerial(AdUnit adUnit) {
        if (adUnit != null) adUnit.serial++;
    }

    /** Runs a config check with the given command tag (5: the scheduled check). */
    public void loadConfig(int tag) {
        if (configManager == null) return;
        DelayedCommand command = new DelayedCommand(0, configManager);
        command.setTag(tag);
        command.execute();
    }

    public void addServerConfigListener(String adUnitId, ServerConfigListener listener) {
        synchronized (serverConfigListeners) {
            List<ServerConfigListener> list = serverConfigListeners.get(adUnitId);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                serverConfigListeners.put(adUnitId, list);
            }
            if (!list.contains(listener)) list.add(listener);
        }
    }

    public void removeServerConfigListener(String adUnitId, ServerConfigListener listener) {
        synchronized (serverConfigListeners) {
            List<ServerConfigListener> list = serverConfigListeners.get(adUnitId);
            if (list != null) list.remove(listener);
        }
    }

    /** Tells every waiting view, on the main thread, that a config answer arrived. */
    public void notifyServerConfigListeners() {
        final List<ServerConfigListener> all = new ArrayList<>();
        synchronized (serverConfigListeners) {
            for (List<ServerConfigListener> list : serverConfigListeners.values()) all.addAll(list);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ServerConfigListener l : all) l.onServerConfigReady();
        });
    }

    /** Notes the time of the bundle collection when its interval (seconds) has run out; 0 turns it off. */
    public void scheduleBundleCollection(int intervalSec) {
        if (intervalSec <= 0 || context == null) return;
        long last = context.getSharedPreferences("com.mitetix.admixerssp", 0).getLong("last_bundle_collect_time", 0);
        if (System.currentTimeMillis() - last >= intervalSec * 1000L) {
            SharedPrefs.putLastBundleCollectTime(context, System.currentTimeMillis());
        }
    }

    /** Logs which configured networks have an installed adapter; those adapters initialise on their first load. */
    public void queueAdapterPreInit(ArrayList<AdUnit> units) {
        for (AdUnit unit : units) {
            if (unit.networks == null) continue;
            for (AdNetworkInfo net : unit.networks) {
                boolean installed = AdapterVersionHolder.versionManager.versions.containsKey(net.getName());
                AdMixerLog.d(TAG, "[PRE-INIT] %s/%s installed=%b", unit.getAdUnitId(), net.getName(), installed);
            }
        }
    }
}
