/*
 * Tests AMMBannerPreloader, a singleton that loads banners per unit away from the screen and hands
 * each ready one over through acquire. Each test starts the SDK through StandIn, preloads units
 * and finishes the page itself with BannerTest's page and pageFinished helpers. setUp and tearDown
 * clear the shared singleton, and tearDown also sets the TTL back to 0, so entries and settings do
 * not leak between tests.
 */
package com.mitetix.admixerssp.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.mitetix.admixerssp.ads.BannerTest.*;

import android.content.Context;

import com.mitetix.admixerssp.StandIn;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BannerPreloadTest {
    final AMMBannerPreloader preloader = AMMBannerPreloader.getInstance();
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        preloader.clear();
    }

    @After
    public void tearDown() {
        preloader.clear();
        preloader.setTtlMs(0);
    }

    private void preload(String unit) {
        preloader.preload(app, new AdInfo.Builder(unit).build());
    }

    /** The host's part for the banner being preloaded off screen: its page has finished loading. */
    private AMMBannerView finish(String unit) {
        // Reads the preloader's per-unit entry directly; the unit must have been preloaded, or get
        // returns null and this line throws.
        AMMBannerView banner = preloader.banners.get(unit).banner;
        pageFinished(page(banner));
        return banner;
    }

    @Test
    public void twoPreloadedUnitsBecomeReadyAndAreEachHandedOverOnce() {
        StandIn.init("banner-1", "banner-waterfall");
        preload("banner-1");
        preload("banner-waterfall");
        assertFalse(preloader.isReady("banner-1"));
        for (String unit : new String[]{"banner-1", "banner-waterfall"}) {
            AMMBannerView banner = finish(unit);
            assertTrue(unit, preloader.isReady(unit));
            // The first acquire hands over the same banner that was preloaded; the next returns
            // null, and isReady then turns false.
            assertSame(unit, banner, preloader.acquire(unit));
            assertNull(unit, preloader.acquire(unit));
            assertFalse(unit, preloader.isReady(unit));
        }
    }

    @Test
    public void anEntryPastItsTtlReleasedOrClearedIsNotHandedOver() {
        StandIn.init("banner-1", "banner-waterfall");
        preloader.setTtlMs(60_000);
        preload("banner-1");
        finish("banner-1");
        assertTrue(preloader.isReady("banner-1"));
        // Advancing the paused main looper by 61 s passes the 60 s TTL, so the entry expires
        // without real waiting.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertFalse(preloader.isReady("banner-1"));
        assertNull(preloader.acquire("banner-1"));

        // A banner still loading would be handed over; released or cleared, it is not.
        preload("banner-1");
        preload("banner-waterfall");
        // release drops banner-1's entry while it is still loading, and clear below drops
        // banner-waterfall's, so neither is handed over.
        preloader.release("banner-1");
        assertNull(preloader.acquire("banner-1"));
        preloader.clear();
        assertNull(preloader.acquire("banner-waterfall"));
    }

    @Test
    public void aUnitWhoseLoadFailsIsNotReadyAndNotHandedOver() {
        StandIn.init("banner-nofill");
        preload("banner-nofill");
        // banner-nofill gets no ad, so its entry's state ends at FAILED; waitFor polls until it
        // does.
        assertTrue(StandIn.waitFor(() -> preloader.banners.get("banner-nofill").state == PreloadState.FAILED));
        assertFalse(preloader.isReady("banner-nofill"));
        assertNull(preloader.acquire("banner-nofill"));
    }
}
