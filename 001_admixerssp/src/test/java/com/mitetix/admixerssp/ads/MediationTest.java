/*
 * Tests the banner waterfall. Each case loads a banner on a unit whose configured networks come in
 * a set order, then checks which network served it and how many ads and hads requests the
 * StubAdServer saw. The load helper reuses BannerTest's bannerIn and clears the server's hits
 * after init, so the counts cover only the banner's own requests.
 */
package com.mitetix.admixerssp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.mitetix.admixerssp.ads.BannerTest.*;

import android.app.Activity;
import android.webkit.WebView;

import com.mitetix.admixerssp.StandIn;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.common.error.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    static final String HADS = "/api/v1/mad/hads";

    private AMMBannerView load(String unit, Heard heard) {
        StandIn.init(unit);
        StandIn.server().clearHits();
        return bannerIn(Robolectric.buildActivity(Activity.class).setup().get(), unit, heard);
    }

    @Test
    public void aFailingNetworkIsSkippedToTheNextInTheConfiguredOrder() {
        // banner-waterfall: GoogleAdManager (no adapter in this build), then AdMixer.
        Heard heard = new Heard();
        // Only one ads request: the first listed network has no adapter and is passed over without
        // a request to the server.
        AMMBannerView banner = load("banner-waterfall", heard);
        pageFinished(page(banner));
        assertEquals(AdNetworkType.ADMIXER, heard.received);
        assertEquals(1, StandIn.server().hits(ADS).size());
    }

    @Test
    public void houseAdsFromHadsAreTheFallbackWhenTheNetworksFail() {
        // banner-house: AdMixer has no fill, then the house network (uid 99) asks hads.
        Heard heard = new Heard();
        AMMBannerView banner = load("banner-house", heard);
        WebView page = page(banner);
        // The house creative comes from hads and carries the unit name.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("house ad banner-house"));
        pageFinished(page);
        assertEquals(AdNetworkType.HOUSE, heard.received);
        // One ads request for the failing AdMixer network and one hads request for the house ad.
        assertEquals(1, StandIn.server().hits(ADS).size());
        assertEquals(1, StandIn.server().hits(HADS).size());
    }

    @Test
    public void whenEveryNetworkFailsTheAppGetsTheNoFillError() {
        Heard heard = new Heard();
        load("banner-nofill", heard);
        // failCode starts at 0, so any reported failure ends the wait.
        assertTrue(StandIn.waitFor(() -> heard.failCode != 0));
        // After every network fails, the app gets NO_ADS and no received call.
        assertEquals(ErrorCode.NO_ADS.getCode(), heard.failCode);
        assertNull(heard.received);
    }
}
