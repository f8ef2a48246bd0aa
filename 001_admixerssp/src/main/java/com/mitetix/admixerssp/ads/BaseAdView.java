/*
 * Abstract ad view that runs one ad request cycle: startLoad checks its preconditions, registers
 * with AdMixer as the server-config listener for its ad unit, and continues once the config is
 * ready. Without mediation, loadAds fetches the advertising id and then asks the subclass to build
 * the ad view. With mediation, loadModule picks adapters one at a time, creates each by reflection
 * and hands it to the subclass, moving on to the next whenever one fails. A main-looper handler
 * drives the delayed first start and the load timeout. Results are reported as impression and
 * click log requests sent through HttpCommand. setAdInfo must run before startLoad.
 */
package com.mitetix.admixerssp.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.AdUnit;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.command.AdvertisingIdCommand;
import com.mitetix.admixerssp.common.command.HttpCommand;
import com.mitetix.admixerssp.common.core.AdConfig;
import com.mitetix.admixerssp.common.core.AdRequestUrl;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.common.util.AdIdStore;
import com.mitetix.admixerssp.common.util.NetworkUtils;
import com.mitetix.admixerssp.mediation.AdAdapter;
import com.mitetix.admixerssp.mediation.AdMixerAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * Subclasses supply the format-specific work: building the view, loading an adapter into it,
 * closing the previous adapter and reporting success or failure to the app.
 */
abstract class BaseAdView extends RelativeLayout implements AdMixer.OnServerConfigListener, AdAdapter.AdAdapterListener {
    static final long DEFAULT_LOADING_TIMEOUT_INTERVAL = 7000L;
    static final long DEFAULT_ROLLING_INTERVAL = 7000L;
    public static final String AdMixerAdapter = "com.mitetix.admixerssp.mediation.AdMixerAdapter";
    /**
     * Values for Message.what on this view's handler; processHandlerMessage acts only on
     * MSG_TYPE_LOAD_TIMEOUT and MSG_TYPE_DELAYED_LOAD.
     */
    static final int MSG_TYPE_LOAD_TIMEOUT = 1;
    static final int MSG_TYPE_DELAYED_LOAD = 2;
    static final int MSG_TYPE_ADVIEW_RELOAD = 3;
    static final int MSG_TYPE_DELAYED_STOP = 4;
    static final int MSG_TYPE_INTERSTITIAL_TIMEOUT = 5;
    static final int MSG_TYPE_ROLLING = 6;

    /**
     * Passed to every adapter through setLoadOnly; in the interstitial checks of loadModule, an
     * adapter whose canLoadOnly() is false is skipped while this is set.
     */
    private boolean loadOnly = false;
    /**
     * True from a successful startLoad until stopLoad; loadModule and loadAds return without doing
     * anything while it is false.
     */
    private boolean isLoadedStart;
    /**
     * Starts true, so the first startLoad only posts MSG_TYPE_DELAYED_LOAD; the handler clears it
     * before re-entering startLoad, and stopLoad sets it again.
     */
    private boolean isDelayedLoad = true;
    /**
     * The advertising-id request currently pending; its callback compares against this reference,
     * so a command that was replaced or cancelled by stopLoad never creates a view.
     */
    private AdvertisingIdCommand adIdCommand;
    /**
     * Lets onServerConfigReady act only on its first call; this class never resets it.
     */
    private boolean isConfigLoaded = false;
    protected Context mContext;
    protected AdInfo adInfo;
    protected String adFormat;
    /**
     * Compared with AdMixer.checkInterstitial for the ad unit, and also sent as the fullscreen
     * value in both log requests.
     */
    protected int isInterstitial = 0;
    /**
     * Set when a load attempt ends; the int overload of onAdReceiveAdFailed returns early once it
     * is true, so a second report for the same attempt is ignored.
     */
    protected boolean isProcessFinished = false;
    protected boolean isAttached = false;
    protected boolean isPaused = false;
    protected int retryCountInSlot = 0;
    /**
     * Set when a slot starts; loadModule measures elapsed time from it against the interstitial
     * timeout.
     */
    protected long slotLoadingTime = 0L;
    private boolean isReloadTimeout;
    /**
     * loadingAdapter is the adapter being tried, and currentAdapter is the one whose ad was
     * received; onAdReceived promotes the first to the second and clears it.
     */
    AdAdapter loadingAdapter;
    AdAdapter currentAdapter;
    private long startLoadTime = 0L;
    private boolean isTriedAll;
    private RelativeLayout contentView;
    protected boolean createHouse;

    /**
     * Insertion-ordered names of adapters that failed since the last mediation impression log; the
     * set drops duplicate names, and sendImpressionLog empties it after turning it into codes.
     */
    private final java.util.Set<String> failedAdapters = new java.util.LinkedHashSet<>();

    /**
     * Bound to the main looper, so messages sent from any thread are handled on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message m) {
            BaseAdView.this.processHandlerMessage(m);
        }
    };

    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract boolean loadAdapter(AdAdapter adapter, Context context);

    protected abstract void fireOnAdReceived(String adapterName);

    protected abstract void closeLastAdapter();

    /**
     * mContext is captured here and later used by loadAds, loadHouseAds and loadAdapter, so this
     * has to run before startLoad.
     */
    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
        this.mContext = this.getContext();
    }

    /**
     * Walks the getBaseContext chain and returns null once the chain reaches a context that is
     * neither an Activity nor a ContextWrapper.
     */
    public static Activity getActivityFromContext(Context context) {
        while(context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }

            context = ((ContextWrapper)context).getBaseContext();
        }

        return null;
    }

    private void stopAndDetach() {
        this.isAttached = false;
        this.stopLoad();
    }

    /**
     * Returns true when this view's isInterstitial matches the server value. On a mismatch it also
     * logs and calls onAdLoadFailed, so every false result reports a failure. For example,
     * isInterstitial 0 against a server value of 1 produces the "only support interstitial"
     * message.
     */
    private boolean checkInterstitialSupport() {
        int interstitial = AdMixer.getInstance().checkInterstitial(this.adInfo.getAdUnitId());
        String strSupport;
        if (this.isInterstitial == interstitial) {
            return true;
        } else {
            if (interstitial == 0) {
                strSupport = "not";
            } else {
                strSupport = "only";
            }

            String msg = "This adUnit ID(" + this.adInfo.getAdUnitId() + ") is " + strSupport + " support interstitial";
            AdMixerLog.e(msg);
            this.onAdLoadFailed(ErrorCode.INVALID_MEDIA_KEY.getCode(), msg);
            return false;
        }
    }

    @Override
    public void onServerConfigReady() {
        if (this.isConfigLoaded) {
            return;
        }
        this.isConfigLoaded = true;
        this.isReloadTimeout = false;
        if (!this.adInfo.getIsUseMediation()) {
            loadAds();
        } else {
            loadModule();
        }
    }

    /**
     * Selection loop: each pass asks AdMixer.selectAdapter for the next adapter name. "AdMixer"
     * builds an AdMixerAdapter and goes through loadAds. A null name ends the cycle with a house
     * ad or a failure. Any other name is created by reflection and handed to loadAdapter. Returns
     * the adapter being loaded, or null when none is.
     */
    protected AdAdapter loadModule() {
        // A loading adapter that never became the displayed one is closed before another is
        // chosen.
        if (this.loadingAdapter != this.currentAdapter) {
            closeLastAdapter();
        }

        this.isProcessFinished = false;
        if (!this.isLoadedStart) {
            return null;
        }

        if (AdIdStore.shouldStopLoading(this.getContext())) {
            stopAndDetach();
            return null;
        } else {
            AdUnit adUnit = null;
            String adaptorName = null;

            adUnit = AdMixer.getInstance().getAdUnit(this.adInfo.getAdUnitId());
            if (adUnit == null) {
                String failMsg = "Has no available adapters.(No Dispatcher Info)";
                onAdLoadFailed(ErrorCode.NO_ADAPTER.getCode(), failMsg);
                sendImpressionLog(null);

                return null;
            }
            if (!checkInterstitialSupport()) {
                long timeDiff = System.currentTimeMillis() - slotLoadingTime;
                long timeout;

                // A non-positive interstitial timeout falls back to Constants.REQUEST_TIMEOUT; the
                // slot counts as timed out once more milliseconds than that have passed since
                // slotLoadingTime.
                timeout = adInfo.getInterstitialTimeout();
                if(timeout <= 0) {
                    timeout = Constants.REQUEST_TIMEOUT;
                }

                AdMixerLog.d("Interstitial Time difftime : " + String.valueOf(timeDiff) + " & timeout : " + String.valueOf(timeout));
                if (timeDiff > timeout) {
                    isReloadTimeout = true;
                    AdMixerLog.d("Reload timeout");
                    if(isTriedAll) {
                        String failMsg = "Has no available adapters.";
                        onAdLoadFailed(ErrorCode.NO_ADAPTER.getCode(), failMsg);
                        sendImpressionLog(null);

                        return null;
                    }
                }
            }

            // The loop ends only through a return; each continue below discards the rejected
            // adapter and asks selectAdapter for another name.
            while(true) {
                adaptorName = AdMixer.getInstance().selectAdapter(this.getContext(), adUnit);
                if (adaptorName != null && adaptorName.equals("AdMixer")) {
                    try {
                        this.loadingAdapter = AdMixerAdapter.class.getConstructor().newInstance();
                        this.loadingAdapter.initAdapter(this.getContext(), AdMixer.getInstance().getObjectData(), this.adInfo);
                        this.loadingAdapter.setAdAdapterListener(this);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    this.loadAds();
                    return null;
                }

                String adapterClassName;
                if (this.adInfo.getIsUseMediation() && this.adInfo.getAdUnitId() != null) {
                    // Each selection raises the ad unit's serial; onAdReceiveAdFailed lowers it
                    // again.
                    AdMixer.getInstance().increaseAdSerial(adUnit);
                }

                // A null name means selectAdapter has nothing left to offer; an impression log
                // with result 0 is sent first.
                if (adaptorName == null) {
                    stopLoad();
                    sendImpressionLog(null);
                    if(AdMixer.getInstance().getHouseUse(adInfo.getAdUnitId()) > 0 && this.adFormat.equals("banner") && !checkInterstitialSupport()) {
                        loadHouseAds();
                    }
                    else {
                        stopAndDetach();
                        onAdLoadFailed(ErrorCode.NO_ADAPTER.getCode(), "All adapters failed getIsUseMediation() : "+this.adInfo.getIsUseMediation());
                    }
                    return null;
                }

                AdMixerLog.d("Selected Adapter : " + adaptorName);
                adapterClassName = AdMixer.getInstance().getAdapterClassName(adaptorName);
                // The selected name has no adapter class registered, so the cycle ends here, with
                // a house ad if the unit allows one.
                if (TextUtils.isEmpty(adapterClassName)) {
                    if(AdMixer.getInstance().getHouseUse(this.adInfo.getAdUnitId()) > 0) {
                        loadHouseAds();
                        if(TextUtils.isEmpty(adapterClassName)) {
                            onAdReceiveAdFailed(adaptorName, 0, "Adapter Load Fail.");
                        }
                        else if(adaptorName.equals("AdMixer")) {
                            loadHouseAds();
                        }
                    }
                    else {
                        this.onAdLoadFailed(ErrorCode.NO_ADAPTER.getCode(), this.adInfo.getAdUnitId()+" Adapter Load Fail.");
                    }

                    return null;
                }

                try {
                    this.createAdView("");
                    // The class is loaded with this view's class loader, and setAccessible allows
                    // a non-public no-argument constructor.
                    Class<?> clazz = Class.forName(adapterClassName, true, this.getClass().getClassLoader());
                    Constructor<?> ctor = clazz.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    this.loadingAdapter = (AdAdapter)ctor.newInstance();
                    this.loadingAdapter.initAdapter(this.getContext(), AdMixer.getInstance().getObjectData(), this.adInfo);
                    this.loadingAdapter.setLoadOnly(this.loadOnly);
                    this.loadingAdapter.setAdAdapterListener(this);
                    // Capability checks: an adapter that cannot serve the needed interstitial,
                    // load-only or popup mode is closed, and selection continues.
                    if (!this.checkInterstitialSupport()) {
                        if (!this.loadingAdapter.canInterstitialAd()) {
                            AdMixerLog.d("Can't use InterstitialAd : " + String.valueOf(this.loadingAdapter));
                            this.closeLastAdapter();
                            continue;
                        }

                        if (this.loadOnly && !this.loadingAdapter.canLoadOnly()) {
                            this.closeLastAdapter();
                            continue;
                        }

                        if (this.adInfo.getInterstitialAdType().equals(AdConfig.AdType.Popup) && !this.loadingAdapter.canPopupAd()) {
                            AdMixerLog.d("Can't use Popup Interstitial : " + String.valueOf(this.loadingAdapter));
                            this.closeLastAdapter();
                            continue;
                        }
                    }

                    // If the subclass cannot load the adapter, the failure callback runs (and may
                    // re-enter loadModule), yet this adapter is still returned.
                    if (!this.loadAdapter(this.loadingAdapter, this.mContext)) {
                        this.onAdReceiveAdFailed(this.loadingAdapter.getAdapterName(), ErrorCode.ADAPTER_ERROR.getCode(), "Adapter Load Ad Fail.");
                        return this.loadingAdapter;
                    }

                    // Recorded only once the subclass has accepted the adapter.
                    this.startLoadTime = System.currentTimeMillis();
                    return this.loadingAdapter;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.onAdReceiveAdFailed(adaptorName, 0, adUnit + " Adapter Load Fail.");
                    return null;
                }
            }
        }
    }

    /**
     * Hook for subclasses; returning false ends startLoad silently after loadOnly is stored.
     */
    protected boolean preStartLoad() {
        return true;
    }

    /**
     * Order of gates: API level, preStartLoad, the deferred first call, the main-thread
     * requirement, the stop-loading flag, pause, and then the preconditions. Only the last group
     * reports onAdLoadFailed.
     */
    protected final void startLoad(boolean isLoadOnly) {

        int version = android.os.Build.VERSION.SDK_INT;

        // Below API 21 it only logs and returns, so no failure callback reaches the app.
        if (version < 21) {
            AdMixerLog.e("This Android OS Version is not supported : " + version + " at least 21 ");
            return;
        }

        this.setLoadOnly(isLoadOnly);

        if(!this.preStartLoad()) {
            return;
        }

        // The first call, and any call made off the main thread, is reposted as
        // MSG_TYPE_DELAYED_LOAD 50 ms later; the handler then calls startLoad again on the main
        // thread.
        if (this.isDelayedLoad) {
            AdMixerLog.i("AdView Delayed Started");
            this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50L);
        } else if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            AdMixerLog.i("Delayed Load(Thread)");
            this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50L);
        } else if (AdIdStore.shouldStopLoading(this.getContext())) {
            this.stopAndDetach();
        } else {
            if (this.isPaused) {
                AdMixerLog.i("AdView Paused");
            } else if (!this.isLoadedStart) {
                // Each failed precondition reports onAdLoadFailed and leaves isLoadedStart false,
                // so a later startLoad can try again.
                if (!NetworkUtils.isNetworkConnected(this.getContext())) {
                    AdMixerLog.e("Internet is Not Connected");
                    this.onAdLoadFailed(-2147483647, "Internet is Not Connected");
                } else if (this.adInfo == null) {
                    AdMixerLog.e("AdInfo is not set.");
                    this.onAdLoadFailed(ErrorCode.INIT_FAILED.getCode(), "AdInfo is not set.");
                } else if (AdMixer.getInstance().getMediaKey() == null) {
                    String errorMsg = "MediaKey is not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)";
                    AdMixerLog.d(errorMsg);
                    this.onAdLoadFailed(ErrorCode.INIT_FAILED.getCode(), errorMsg);
                } else if (!AdMixer.getInstance().hasAdUnit(this.adInfo.getAdUnitId())) {
                    String errorMsg = "AdUnit is not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)";
                    AdMixerLog.e(errorMsg);
                    this.onAdLoadFailed(ErrorCode.INIT_FAILED.getCode(), errorMsg);
                } else if (AdMixer.getInstance().hasServerConfigListener(this.adInfo.getAdUnitId())) {
                    String errorMsg = "Ad Object with adUnit ID(" + this.adInfo.getAdUnitId() + ") is already Exist";
                    AdMixerLog.e(errorMsg);
                    this.onAdLoadFailed(ErrorCode.INIT_FAILED.getCode(), errorMsg);
                } else {
                    // A new slot starts: the retry count and slot start time are reset before this
                    // view registers as the listener.
                    this.isLoadedStart = true;
                    this.isProcessFinished = false;
                    this.slotLoadingTime = System.currentTimeMillis();
                    this.retryCountInSlot = 0;
                    AdMixer.getInstance().addServerConfigListener(this.adInfo.getAdUnitId(), this);
                    // Without a config, loadConfig(5) is requested and work resumes in
                    // onServerConfigReady; with one, the chosen path starts at once.
                    if (!this.isConfigLoaded) {
                        AdMixer.getInstance().loadConfig(5);
                    } else if (this.adInfo.getIsUseMediation()) {
                        this.loadModule();
                    } else {
                        this.loadAds();
                    }

                    AdMixerLog.i("AdView Started");
                }
            }
        }
    }

    /**
     * Direct path: starts the load timeout, raises the ad serial when mediation is on, then
     * fetches the advertising id and calls createAdView("") from its callback.
     */
    protected final void loadAds() {

        if(!this.checkInterstitialSupport()) {
            return;
        }
        
        this.isProcessFinished = false;
        this.createHouse = false;

        if (!this.isLoadedStart) { // stopLoad() was already called
            return;
        }

        if (AdIdStore.shouldStopLoading(this.getContext())) {
            this.stopAndDetach();
            return;
        }

        // Runs before the asynchronous id lookup, so a slow lookup also counts against the
        // timeout.
        this.startLoadTimeoutTimer();

        if (this.adInfo.getIsUseMediation() && this.adInfo.getAdUnitId() != null) {
            AdUnit adUnit = AdMixer.getInstance().getAdUnit(this.adInfo.getAdUnitId());
            AdMixer.getInstance().increaseAdSerial(adUnit);
        }

        this.adIdCommand = new AdvertisingIdCommand(this.mContext, (command) -> {
            // Ignores callbacks from a command that is no longer the pending one.
            if (command == adIdCommand) {
                this.adIdCommand = null;
                this.createAdView("");
            }
        });

        this.adIdCommand.execute();
    }

    /**
     * House-ad variant of loadAds: there is no timeout timer and no isLoadedStart check, and it
     * sets createHouse so sendImpressionLog sends nothing for this ad.
     */
    protected final void loadHouseAds() {

        if(!this.checkInterstitialSupport()) {
            return;
        }

        this.isProcessFinished = false;

        if (AdIdStore.shouldStopLoading(this.getContext())) {
            this.stopAndDetach();
            return;
        }

        this.adIdCommand = new AdvertisingIdCommand(this.mContext, (command) -> {
            if (command == adIdCommand) {
                this.adIdCommand = null;
                this.createHouse = true;
                this.createAdView("houseAd");
            }
        });

        this.adIdCommand.execute();
    }

    protected abstract void createAdView(String houseAd);

    /**
     * Removing first keeps at most one timeout pending; the delay is 7000 ms.
     */
    protected void startLoadTimeoutTimer() {
        this.stopLoadTimeoutTimer();
        Message msg = this.handler.obtainMessage(MSG_TYPE_LOAD_TIMEOUT);
        this.handler.sendMessageDelayed(msg, DEFAULT_LOADING_TIMEOUT_INTERVAL);
    }

    protected void stopLoadTimeoutTimer() {
        this.handler.removeMessages(MSG_TYPE_LOAD_TIMEOUT);
    }

    protected void processHandlerMessage(Message m) {
        switch(m.what) {
        case MSG_TYPE_LOAD_TIMEOUT:
            // onAdReceiveAdFailed sets the finished flag itself; set here, it would stop the report.
            this.onAdReceiveAdFailed(ErrorCode.TIMEOUT.getCode(), "Reload failed");
            break;

        // isDelayedLoad is cleared before re-entering, so the second startLoad runs the real
        // checks with the stored loadOnly value.
        case MSG_TYPE_DELAYED_LOAD:
            this.isDelayedLoad = false;
            this.startLoad(this.isLoadOnly());
        }

    }

    /**
     * Reflectively calls a public sendCommand(int, Object, Object) on the given object; a null
     * object or any thrown error gives null.
     */
    protected final Object sendCommand(Object obj, int triggerID, Object info, Object data) {
        Object result = null;
        try {
            if (obj != null) {
                result = obj.getClass().getMethod("sendCommand", Integer.TYPE, Object.class, Object.class).invoke(obj, triggerID, info, data);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns at once when not started. Otherwise it unregisters the listener, cancels the timeout
     * and any pending id request, and re-arms the delayed first start. It clears the AdMixer
     * config when the unit is no longer known.
     */
    protected void stopLoad() {
        if (!this.isLoadedStart) {
            return;
        }

        this.isLoadedStart = false;
        this.isDelayedLoad = true;
        AdMixer.getInstance().removeServerConfigListener(this.adInfo.getAdUnitId());
        this.stopLoadTimeoutTimer();
        if (this.adIdCommand != null) {
            this.adIdCommand.cancel();
            this.adIdCommand = null;
        }

        AdMixerLog.i("AdView Stopped");

        AdUnit adUnit = AdMixer.getInstance().getAdUnit(this.adInfo.getAdUnitId());
        if(adUnit == null) {
            AdMixer.getInstance().clearConfig(false);
        }
    }

    @Override
    public void onAdReceived(String adapterName) {
        if (!this.adInfo.getIsUseMediation()) {
            this.stopLoadTimeoutTimer();
        }

        this.currentAdapter = this.loadingAdapter;
        this.loadingAdapter = null;
        if (!this.checkInterstitialSupport() && this.loadOnly) {
            if (!this.checkInterstitialSupport() && this.loadOnly) {
                this.sendImpressionLog(AdMixer.getInstance().getAdUnit(this.adInfo.getAdUnitId()));
            }
        } else {
            this.sendImpressionLog(AdMixer.getInstance().getAdUnit(this.adInfo.getAdUnitId()));
        }

        this.fireOnAdReceived(adapterName);
    }

    @Override
    public void onAdReceiveAdFailed(String adapterName, int error, String msg) {
        this.isProcessFinished = true;
        this.stopLoadTimeoutTimer();
        AdMixer.getInstance().setAdaptorNames("");

        if (adapterName != null) {
            this.failedAdapters.add(adapterName);
        }

        String errorMsg = adapterName + "(" + msg + ")";

        AdMixerLog.d("FailedToReceiveAd : " + errorMsg);

        AdMixer.getInstance().decreaseAdSerial(AdMixer.getInstance().getAdUnit(this.adInfo.getAdUnitId()));

        if (this.adInfo.getIsUseMediation() && AdMixer.getInstance().getNetworkReqType() == 1) {
            this.loadModule();
        }
    }

    /**
     * The listener is detached before closeAdapter, so late callbacks from the closed adapter no
     * longer reach this view.
     */
    protected void closeAdapter(AdAdapter adapter, ViewGroup root) {
        if (adapter == null) {
            return;
        }

        View adapterView = adapter.getView();
        if (adapterView != null) {
            adapterView.setVisibility(View.GONE);
            if (root != null) {
                root.removeView(adapterView);
            }
        }

        adapter.setAdAdapterListener(null);
        adapter.closeAdapter();

    }

    protected void destroy(AdAdapter adapter, ViewGroup root) {
        AdMixerLog.d("AdView onDestroy");
        this.closeAdapter(adapter, root);
    }

    /**
     * Only the first success in an attempt stops the timer; later calls do nothing.
     */
    protected void onAdReceived() {
        if (!this.isProcessFinished) {
            this.isProcessFinished = true;
            this.stopLoadTimeoutTimer();
        }
    }

    protected abstract void onAdLoadFailed(int errorCode, String errorMessage);

    /**
     * Handled once per attempt. With mediation, it is forwarded under the name "AdMixer", so that
     * name joins the failed set; otherwise a result-0 impression log is sent.
     */
    protected void onAdReceiveAdFailed(int error, String msg) {

        if(this.isProcessFinished) {
            return;
        }

        this.isProcessFinished = true;
        this.stopLoadTimeoutTimer();

        if (this.adInfo.getIsUseMediation()) {
            this.onAdReceiveAdFailed("AdMixer", error, msg);
        }
        else {
            this.sendImpressionLog(null);
        }
    }


    protected String getAdFormat() {
        return adFormat;
    }

    protected abstract JSONObject getData();
    
    protected boolean isLoadOnly() {
        return this.loadOnly;
    }

    protected void setLoadOnly(boolean loadOnly) {
        this.loadOnly = loadOnly;
    }

    /**
     * Sends nothing for house ads. The result is 1 when an AdUnit is passed and 0 otherwise. With
     * mediation, failed adapters become codes; for example, failures of AppLovin and Pangle give
     * "6,7". The success code is taken from currentAdapter, then loadingAdapter, then AdMixer's
     * adaptor names (only when nothing failed). Without mediation, fail or succ is just "1".
     */
    protected void sendImpressionLog(AdUnit adUnit) {
        
        if (this.createHouse) {
            return;
        }
        
        if (adUnit != null) {
            AdMixerLog.d("sendImpressionLog :: "+adUnit.getAdUnitId());
        }
        
        int networkLogResult = adUnit != null ? 1 : 0;
        
        try {
            AdRequestUrl.Builder requestUrlBuilder = new AdRequestUrl.Builder(Constants.NETWORK_LOG_URL, AdMixer.getInstance().getMediaKey(), this.adInfo.getAdUnitId());
            requestUrlBuilder.setNetwork(NetworkUtils.getNetworkType(this.getContext()));
            requestUrlBuilder.setLogType("imp");
            requestUrlBuilder.setAdFormat(this.getAdFormat());
            requestUrlBuilder.setFullscreen(this.isInterstitial);
            requestUrlBuilder.setImpResult(String.valueOf(networkLogResult));

            if (adUnit != null && this.getData() != null && this.getData().has("dsp_name")) {
                requestUrlBuilder.setDspName(this.getData().optString("dsp_name"));
            }

            if(this.adInfo.getIsUseMediation()) {

                int failCnt = this.failedAdapters.size();
                String networkFail = "";
                
                // Both branches join the mapped codes in insertion order and drop unmapped names;
                // the second branch avoids the stream API.
                if(Build.VERSION.SDK_INT >= 24) {
                    networkFail = this.failedAdapters.stream()
                        .map(BaseAdView::toAdapterCode)
                        .filter(c -> !c.isEmpty())
                        .collect(java.util.stream.Collectors.joining(","));
                }
                else {
                    networkFail = joinAdapterCodes(this.failedAdapters);                 
                }

                if(!networkFail.isEmpty()) {
                    requestUrlBuilder.setNetworkFail(networkFail);
                }
                // Cleared once its codes are built, so each failure is reported in only one
                // impression log.
                failedAdapters.clear();

                String loadedAdapter = "";
                String adaptorNames = AdMixer.getInstance().getAdaptorNames();
                
                if(this.currentAdapter != null) {
                    loadedAdapter = toAdapterCode(this.currentAdapter.getAdapterName());
                }
                else {
                    if(this.loadingAdapter != null) {
                        loadedAdapter = toAdapterCode(this.loadingAdapter.getAdapterName());
                    }
                    else if(adaptorNames != null && failCnt <= 0) {
                        loadedAdapter = toAdapterCode(adaptorNames);
                    } 
                }
                
                if(loadedAdapter != null && !loadedAdapter.isEmpty()) {
                    // The check is a substring test on the joined failure string, so a code
                    // already listed as failed is not also sent as succeeded.
                    if(!networkFail.contains(loadedAdapter)) {
                        requestUrlBuilder.setNetworkSucc(loadedAdapter);
                    }
                }
            } 
            else if(networkLogResult == 0) {
                requestUrlBuilder.setNetworkFail("1");

            } 
            else if(networkLogResult == 1) {
                requestUrlBuilder.setNetworkSucc("1");
            }

            // Fire-and-forget request: the callback is empty and any thrown error is printed and
            // swallowed.
            HttpCommand httpCmd = new HttpCommand(this.getContext(), (command) -> {

            });
            httpCmd.setUrl(requestUrlBuilder.build().toUrl());
            httpCmd.setThreadPriority(5);
            httpCmd.execute();
            
        } 
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * networkSucc defaults to "1". With mediation, it is replaced by the code of the current
     * adapter, the loading adapter or AdMixer's adaptor names, in that order, and an unmapped name
     * yields "". dsp_name is added only when it is not empty.
     */
    protected void sendClickLog() {
        try {
            AdRequestUrl.Builder requestUrlBuilder = new AdRequestUrl.Builder(Constants.NETWORK_LOG_URL, AdMixer.getInstance().getMediaKey(), this.adInfo.getAdUnitId());
            requestUrlBuilder.setNetwork(NetworkUtils.getNetworkType(this.getContext()));
            requestUrlBuilder.setLogType("click");
            requestUrlBuilder.setAdFormat(this.getAdFormat());
            requestUrlBuilder.setFullscreen(this.isInterstitial);

            String networkSucc = "1";
            String adaptorNames = AdMixer.getInstance().getAdaptorNames();
            if(this.adInfo.getIsUseMediation()) {
                if(this.currentAdapter != null) {
                    networkSucc = toAdapterCode(this.currentAdapter.getAdapterName());
                }
                else {
                    if(this.loadingAdapter != null) {
                        networkSucc = toAdapterCode(this.loadingAdapter.getAdapterName());
                    }
                    else if(adaptorNames != null) {
                        networkSucc = toAdapterCode(adaptorNames);
                    } 
                }
            }

            requestUrlBuilder.setNetworkSucc(networkSucc);

            String dspName;
            if (this.getData() != null && !(dspName = this.getData().optString("dsp_name")).isEmpty()) {
                requestUrlBuilder.setDspName(dspName);
            }
            
            HttpCommand httpCmd = new HttpCommand(this.getContext(), (command) -> {

            });
            httpCmd.setUrl(requestUrlBuilder.build().toUrl());
            httpCmd.setThreadPriority(5);
            httpCmd.execute();
            
        } 
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Maps an adapter name to the network code sent in the log
    private static String toAdapterCode(String name) {
        if (name == null) {
            return "";
        }

        switch (name) {
            case "AdMixer":
                return "1";
            case "AdManager":
                return "2";
            case "KaKao Adfit":
                return "4";
            case "MobWith":
                return "5";
            case "AppLovin":
                return "6";
            case "Pangle":
                return "7";
            case "UnityAds":
                return "8";
            default:
                return "";
        }
    }   

    /**
     * Mapped codes are deduplicated in first-seen order; for example, ["AppLovin", "Other",
     * "AdMixer"] gives "6,1".
     */
    private static String joinAdapterCodes(java.util.Collection<String> names) {
        java.util.Set<String> codes = new java.util.LinkedHashSet<>();
        for (String n : names) {
            String code = toAdapterCode(n);
            if (code != null && !code.isEmpty()) codes.add(code);
        }
        StringBuilder sb = new StringBuilder();
        for (String c : codes) {
            if (sb.length() > 0) sb.append(',');
            sb.append(c);
        }
        return sb.toString();
    }
}
