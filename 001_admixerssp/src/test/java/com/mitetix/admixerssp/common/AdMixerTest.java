/*
 * Tests AdMixer's startup. StandIn.init initialises the given units; afterwards getAdUnit,
 * getWidth and getHeight answer from the fetched media configuration, and listeners added with
 * addServerConfigListener are called. The tests swap Constants.mediaConfigUrl, clear
 * ComponentRegistry and call AdMixer.init directly. They show that a cached configuration survives
 * an unreachable server, that an unknown media key gives no units and a later retry, and that a
 * load for a unit outside init reports the SDK's error code.
 */
package com.mitetix.admixerssp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mitetix.admixerssp.StandIn;
import com.mitetix.admixerssp.ads.AMMBannerView;
import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.ads.AdListener;
import com.mitetix.admixerssp.di.ComponentRegistry;
import com.mitetix.admixerssp.support.AdUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdMixerTest {
    /**
     * Path of the media configuration request, used both to count its hits and to build an
     * unreachable URL.
     */
    private static final String CONF = "/api/v1/mda/media-conf";

    @Test
    public void initFetchesEachUnitsConfigTellsWaitingViewsAndCachesIt() {
        AtomicInteger told = new AtomicInteger();
        // Registered before init so the listener is waiting when the configuration arrives; told
        // counts its calls.
        AdMixer.getInstance().addServerConfigListener("banner-house", told::incrementAndGet);
        StandIn.init("banner-1", "banner-house", "interstitial-1");

        AdUnit banner = AdMixer.getInstance().getAdUnit("banner-1");
        assertEquals("banner", banner.format);
        assertEquals(320, AdMixer.getInstance().getWidth("banner-1"));
        assertEquals(50, AdMixer.getInstance().getHeight("banner-1"));
        assertEquals(30, banner.reloadIntervalSec);
        assertEquals(1, banner.networks.get(0).getUid());
        // house_ads_use 1 appends the house network after the configured ones.
        AdUnit house = AdMixer.getInstance().getAdUnit("banner-house");
        // The last entry is checked, so the assertion holds however many configured networks come
        // before it.
        assertEquals(99, house.networks.get(house.networks.size() - 1).getUid());
        assertEquals(1, AdMixer.getInstance().getAdUnit("interstitial-1").fullscreen);
        // The listener call may come after the checks above, so it is polled.
        assertTrue(StandIn.waitFor(() -> told.get() > 0));

        // A new start while the server is unreachable: a banner's load finds the unit in the cache.
        String live = Constants.mediaConfigUrl;
        // Port 1 on localhost gives a URL that nothing answers. The finally block restores the
        // live URL so later tests reach the server.
        Constants.mediaConfigUrl = "http://127.0.0.1:1" + CONF;
        try {
            // ComponentRegistry is cleared before init, so the state read afterwards comes from
            // this init and what it cached, not from the first start.
            ComponentRegistry.clear();
            AdMixer.init(RuntimeEnvironment.getApplication(), StandIn.MEDIA_KEY, new ArrayList<>(Collections.singletonList("banner-1")));
            AMMBannerView view = new AMMBannerView(Robolectric.buildActivity(Activity.class).setup().get());
            view.setAdInfo(new AdInfo.Builder("banner-1").build());
            view.loadAd();
            // Width 320 comes back right after loadAd with no wait and no reachable server, so it
            // is read from the cache.
            assertEquals(320, AdMixer.getInstance().getWidth("banner-1"));
            // stop() ends the banner's work before the URL is restored.
            view.stop();
        } finally {
            Constants.mediaConfigUrl = live;
        }
    }

    @Test
    public void unknownMediaKeyGivesNoUnitsAndRetriesLater() {
        StandIn.server().clearHits();
        ComponentRegistry.clear();
        AtomicInteger told = new AtomicInteger();
        AdMixer.getInstance().addServerConfigListener("banner-1", told::incrementAndGet);
        AdMixer.init(RuntimeEnvironment.getApplication(), "no-such-key", new ArrayList<>(Collections.singletonList("banner-1")));
        // With an unknown key the listener is still called, and afterwards getAdUnit gives null
        // for the unit.
        assertTrue(StandIn.waitFor(() -> told.get() > 0));
        assertNull(AdMixer.getInstance().getAdUnit("banner-1"));

        // 30 seconds of main-looper time reaches the retry and gives a second hit on the
        // configuration path. clearHits at the start of the test makes that count exactly 2.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(StandIn.waitFor(() -> StandIn.server().hits(CONF).size() == 2));
    }

    private final AtomicInteger failedCode = new AtomicInteger();
    /**
     * Stores each failure code in failedCode, which the test polls.
     */
    private final AdListener failures = new AdListener() {
        @Override
        public void onFailedToReceiveAd(Object view, String name, int code, String message) {
            failedCode.set(code);
        }
    };

    @Test
    public void aLoadForAUnitNeverGivenToInitFailsWithTheSdksError() {
        StandIn.init("banner-1");
        AMMBannerView view = new AMMBannerView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setAdInfo(new AdInfo.Builder("banner-2").build());
        view.setAdViewListener(failures);
        view.loadAd();
        // banner-2 was not among the units given to init, and the load reports exactly this code.
        assertTrue(StandIn.waitFor(() -> failedCode.get() == -2147483641));
    }
}
