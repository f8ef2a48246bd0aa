/*
 * Sets up one Activity that shows the SDK's ad formats in a fixed order. It points the SDK's
 * endpoints at a chosen server, initializes the SDK for five units, and lays out a banner and a
 * native ad in a vertical LinearLayout, then loads them and three full-screen ads. Each unit's
 * callbacks go through Logged, which writes them to logcat under one tag and to standard output,
 * so a host can follow the run. The interstitial and the video interstitial show as soon as they
 * are received. The reward video is shown once the video interstitial reports completion, and
 * onDestroy stops all five.
 */
package com.mitetix.admixerssp.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mitetix.admixerssp.ads.AMMBannerView;
import com.mitetix.admixerssp.ads.AMMInterstitial;
import com.mitetix.admixerssp.ads.AMMNativeAdView;
import com.mitetix.admixerssp.ads.AMMRewardVideo;
import com.mitetix.admixerssp.ads.AMMVideoInterstitial;
import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.ads.AdListener;
import com.mitetix.admixerssp.ads.OnUserEarnedRewardListener;
import com.mitetix.admixerssp.ads.RewardInfo;
import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;

import java.util.ArrayList;
import java.util.Arrays;

/** An app's screen with a banner and a native ad; it shows an interstitial, a video interstitial and then a reward video. */
public class ExampleActivity extends Activity {
    /**
     * The tag under which ExampleHost reads logcat to see which callbacks were heard.
     */
    static final String TAG = "AdMixerExample";

    private AMMBannerView banner;
    /** The banner holds its listener weakly: the app keeps it. */
    private final AdListener bannerListener = new Logged("banner-1");
    private AMMNativeAdView nativeAd;
    private AMMInterstitial interstitial;
    private AMMVideoInterstitial video;
    private AMMRewardVideo reward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ad server: the stand-in on this machine unless the intent or the system property names another.
        String server = getIntent().getStringExtra("admixer.server");
        // The intent extra wins, then the admixer.server system property, then the local default
        // on port 8089.
        if (server == null) server = System.getProperty("admixer.server", "http://127.0.0.1:8089");
        // All four endpoints share one base, so one value moves the whole SDK to another server;
        // they are set before AdMixer.init runs.
        Constants.adsUrl = server + "/api/v1/mad/ads";
        Constants.hadsUrl = server + "/api/v1/mad/hads";
        Constants.mediaConfigUrl = server + "/api/v1/mda/media-conf";
        Constants.networkLogUrl = server + "/api/v1/mda/network-log";

        // Lists every unit this screen loads below: banner, native, interstitial, video
        // interstitial and reward.
        AdMixer.init(this, "stub-media-key",
                new ArrayList<>(Arrays.asList("banner-1", "native-1", "interstitial-1", "video-1", "reward-1")));

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);

        banner = new AMMBannerView(this);
        banner.setAdInfo(new AdInfo.Builder("banner-1").build());
        banner.setAdViewListener(bannerListener);
        // Converts 50 dp to pixels, so at density 2.0 the banner is 100 px tall and spans the full
        // width.
        float dp = getResources().getDisplayMetrics().density;
        screen.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * dp)));

        nativeAd = new AMMNativeAdView(this);
        nativeAd.setAdInfo(new AdInfo.Builder("native-1").build());
        // Each id names a view inside the native_ad layout; the binder maps the ad's icon, title,
        // advertiser, description, main view and call-to-action onto them.
        nativeAd.setViewBinder(new NativeAdViewBinder.Builder(R.layout.native_ad)
                .setIconImageId(R.id.icon).setTitleId(R.id.title).setAdvertiserId(R.id.advertiser)
                .setDescriptionId(R.id.description).setMainViewId(R.id.main).setCtaId(R.id.cta).build());
        nativeAd.setAdViewListener(new Logged("native-1"));
        screen.addView(nativeAd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Both views are in the window before either loadAd is called.
        setContentView(screen);
        banner.loadAd();
        nativeAd.loadAd();

        interstitial = new AMMInterstitial(this);
        interstitial.setAdInfo(new AdInfo.Builder("interstitial-1").build());
        // show is called from onReceivedAd, so the interstitial appears as soon as its ad arrives;
        // the interstitial field is already assigned when this callback can run.
        interstitial.setAdListener(new Logged("interstitial-1") {
            @Override public void onReceivedAd(String network, Object ad) {
                super.onReceivedAd(network, ad);
                interstitial.show(ExampleActivity.this);
            }
        });
        interstitial.loadAd();

        video = new AMMVideoInterstitial(this);
        video.setAdInfo(new AdInfo.Builder("video-1").build());
        video.setAdListener(new Logged("video-1") {
            @Override public void onReceivedAd(String network, Object ad) {
                super.onReceivedAd(network, ad);
                video.show(ExampleActivity.this);
            }

            // Completion of the video interstitial is the only place showReward is called, which
            // keeps the two full-screen videos from overlapping.
            @Override public void onAdCompleted() {
                super.onAdCompleted();
                showReward();
            }
        });
        video.loadAd();

        // One full-screen video plays at a time: the reward video is offered once the video interstitial has played.
        reward = new AMMRewardVideo(this);
        reward.setAdInfo(new AdInfo.Builder("reward-1").build());
        reward.setAdListener(new Logged("reward-1"));
        reward.loadAd();
    }

    /**
     * Shows the reward video with a listener for both forms of the reward callback; the one with
     * RewardInfo logs it through string concatenation, so a null info prints as null.
     */
    private void showReward() {
        reward.show(this, new OnUserEarnedRewardListener() {
            @Override public void onUserEarnedReward() {
                log("reward-1", "onUserEarnedReward");
            }

            @Override public void onUserEarnedReward(RewardInfo info) {
                log("reward-1", "onUserEarnedReward " + info);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops each of the five ads this activity created; every field is set in onCreate, so
        // this relies on onCreate having run to its end.
        banner.stop();
        nativeAd.stop();
        interstitial.stop();
        video.stop();
        reward.stop();
        super.onDestroy();
    }

    /**
     * Writes the same unit: callback line to logcat for a device and to standard output for a JVM
     * run.
     */
    static void log(String unit, String callback) {
        Log.i(TAG, unit + ": " + callback);
        System.out.println(unit + ": " + callback);
    }

    /** Logs each callback of one ad unit. */
    static class Logged extends AdListener {
        private final String unit;

        Logged(String unit) {
            this.unit = unit;
        }

        @Override public void onReceivedAd(String network, Object ad) { log(unit, "onReceivedAd " + network); }
        /**
         * Failures add the network, the code and the message after the callback name.
         */
        @Override public void onFailedToReceiveAd(Object ad, String network, int code, String message) {
            log(unit, "onFailedToReceiveAd " + network + " " + code + " " + message);
        }
        @Override public void onAdShowFailed(Object ad, String network, int code, String message) {
            log(unit, "onAdShowFailed " + network + " " + code + " " + message);
        }
        @Override public void onAdDisplayed() { log(unit, "onAdDisplayed"); }
        @Override public void onAdClicked() { log(unit, "onAdClicked"); }
        @Override public void onAdCompleted() { log(unit, "onAdCompleted"); }
        @Override public void onAdSkipped() { log(unit, "onAdSkipped"); }
        @Override public void onAdClosed() { log(unit, "onAdClosed"); }
        @Override public void onAdRewarded() { log(unit, "onAdRewarded"); }
        /**
         * The RewardInfo is appended through string concatenation, so a null one prints as null.
         */
        @Override public void onAdRewarded(RewardInfo info) { log(unit, "onAdRewarded " + info); }
    }
}
