/*
 * Checks the report flow of a shown AMMBannerView. With showReportIcon, the banner carries a view
 * tagged admixer_report_button, and a click on it starts ReportWebViewActivity with the ad unit id
 * and a report URL. The URL's data parameter carries JSON with the media key and format. The
 * started activity hosts a WebView that exposes a CaptureJsBridge named AdMixerReport. shownBanner
 * sets up StandIn, the activity and the banner in that order, so each test calls it first.
 */
package com.mitetix.admixerssp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mitetix.admixerssp.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private Activity activity;
    /**
     * Records the banner callbacks; its received field shows the load succeeded in the test
     * without the option.
     */
    private final BannerTest.Heard heard = new BannerTest.Heard();

    /** A banner shown as in BannerTest: loaded, and its page finished by the host. */
    private AMMBannerView shownBanner(AdInfo info) {
        StandIn.init("banner-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AMMBannerView banner = new AMMBannerView(activity);
        banner.setAdInfo(info);
        banner.setAdViewListener(heard);
        // The banner is attached at full width and a fixed height of 50 before loadAd, so it is in
        // a window when its page is finished.
        activity.setContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        banner.loadAd();
        // The banner's page is finished by hand right after loadAd, so the banner reaches its
        // shown state without waiting.
        BannerTest.pageFinished(BannerTest.page(banner));
        return banner;
    }

    @Test
    public void reportButtonSavesACaptureAndOpensTheReportPage() throws Exception {
        AMMBannerView banner = shownBanner(new AdInfo.Builder("banner-1").showReportIcon(true).build());
        banner.findViewWithTag("admixer_report_button").performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("banner-1", started.getStringExtra(ReportWebViewActivity.EXTRA_ADUNIT_ID));
        String data = Uri.parse(started.getStringExtra(ReportWebViewActivity.EXTRA_REPORT_URL)).getQueryParameter("data");
        // The data parameter is Base64 with no line wraps over UTF-8 JSON; only its mediaKey and
        // format fields are checked.
        JSONObject details = new JSONObject(new String(Base64.decode(data, Base64.NO_WRAP), "UTF-8"));
        assertEquals("stub-media-key", details.getString("mediaKey"));
        assertEquals("banner", details.getString("format"));

        // The report page asks the "AdMixerReport" bridge for the capture.
        ReportWebViewActivity page = Robolectric.buildActivity(ReportWebViewActivity.class, started).setup().get();
        // The WebView is taken as the first child of the first child under android.R.id.content,
        // so this path depends on the report activity putting the WebView inside one container.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        CaptureJsBridge bridge = (CaptureJsBridge) shadowOf(web).getJavascriptInterface("AdMixerReport");
        // The capture may not be ready when the activity resumes, so the bridge is polled until it
        // holds Base64 data.
        assertTrue(StandIn.waitFor(() -> bridge.getLatestCaptureBase64() != null));
        assertNotNull(bridge.getLatestFileName());

        // Only https pages load beside the bridge; a plain http link is kept out of the WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://127.0.0.1/report"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/landing"));
    }

    @Test
    public void bannerWithoutTheOptionHasNoReportButton() {
        AMMBannerView banner = shownBanner(new AdInfo.Builder("banner-1").build());
        assertNotNull(heard.received);
        // Without showReportIcon, no view carries the report tag, even though the ad was received.
        assertNull(banner.findViewWithTag("admixer_report_button"));
    }
}
