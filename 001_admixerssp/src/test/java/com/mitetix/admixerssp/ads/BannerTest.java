/*
 * Tests AMMBannerView end to end against the StubAdServer and holds static helpers that
 * BannerPreloadTest and MediationTest import. A banner is built and loaded as an app would do it.
 * page() then walks private fields to reach the WebView the loading adapter renders into, and
 * pageFinished() plays the WebView's part by calling onPageFinished. Impression and click logs are
 * counted from the server's network-log hits, filtered by log_type. drawFrame draws the window so
 * on-screen checks run.
 */
package com.mitetix.admixerssp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mitetix.admixerssp.StandIn;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.mediation.AdAdapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * Paths as they appear in the server's hit list, matching those StandIn writes into Constants.
     */
    static final String ADS = "/api/v1/mad/ads";
    static final String LOG = "/api/v1/mda/network-log";

    /** What the app hears. */
    static class Heard extends AdListener {
        Object received;
        int failCode;
        int displayed;
        int clicked;

        @Override
        public void onReceivedAd(AdNetworkType type, Object adView) {
            received = type;
        }

        @Override
        public void onFailedToReceiveAd(Object adView, String network, int code, String msg) {
            failCode = code;
        }

        @Override
        public void onAdDisplayed() {
            displayed++;
        }

        @Override
        public void onAdClicked() {
            clicked++;
        }
    }

    /** A banner as an app puts it in its activity: unit, listener, load. */
    static AMMBannerView bannerIn(Activity activity, String unit, Heard heard) {
        AMMBannerView banner = new AMMBannerView(activity);
        banner.setAdInfo(new AdInfo.Builder(unit).build());
        banner.setAdViewListener(heard);
        // setContentView runs before loadAd, so the banner is already attached to the activity
        // when loading starts.
        activity.setContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        banner.loadAd();
        return banner;
    }

    /** The WebView the adapter being loaded renders its creative in, once the page has been given to it. */
    static WebView page(AMMBannerView banner) {
        WebView[] found = new WebView[1];
        StandIn.waitFor(() -> {
            // loadingAdapter, the adapter view's banner, its webViews list and each entry's
            // webView are private fields read by name. If any name changes, the lookup finds
            // nothing, waitFor gives up after 10 s and null is returned.
            AdAdapter adapter = ReflectionHelpers.getField(banner, "loadingAdapter");
            Object loader = adapter == null || adapter.getView() == null ? null
                    : ReflectionHelpers.getField(adapter.getView(), "banner");
            List<?> entries = loader == null ? null : ReflectionHelpers.getField(loader, "webViews");
            found[0] = entries == null || entries.isEmpty() ? null : ReflectionHelpers.getField(entries.get(0), "webView");
            // Only a WebView that has already been given HTML through loadDataWithBaseURL counts,
            // so callers can inspect the creative's markup.
            return found[0] != null && shadowOf(found[0]).getLastLoadDataWithBaseURL() != null;
        });
        return found[0];
    }

    /** The host's part: the page has finished loading. */
    static void pageFinished(WebView page) {
        // Calls the client's onPageFinished directly with about:blank. The waitFor after it, whose
        // condition is always true, idles the looper once so tasks posted from that callback run.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        StandIn.waitFor(() -> true);
    }

    static List<String> logs(String type) {
        // Filters on the log_type query parameter, so imp and click logs are counted apart.
        return StandIn.server().hits(LOG).stream().filter(h -> h.contains("log_type=" + type)).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void bannerShowsTheCreativeLogsOneImpressionOpensTheClickAndReloads() {
        StandIn.init("banner-1");
        // Clears the hits from init's config requests, so later counts start at zero.
        StandIn.server().clearHits();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Heard heard = new Heard();
        AMMBannerView banner = bannerIn(activity, "banner-1", heard);

        WebView page = page(banner);
        // The server's creative for banner-1 contains a link whose text is the unit name.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(">banner-1</a>"));
        pageFinished(page);
        assertEquals(AdNetworkType.ADMIXER, heard.received);
        assertEquals(1, heard.displayed);
        assertTrue(isInside(page, banner));
        // The imp log is sent asynchronously, so the test waits until exactly one arrives.
        assertTrue(StandIn.waitFor(() -> logs("imp").size() == 1));

        // A tap on the creative, then the navigation it starts, opens the landing page.
        String landing = StandIn.server().baseUrl() + "/landing";
        // Down and up at the same point, then the navigation, as a real tap produces; a click is
        // counted only when that navigation can be opened.
        Runnable tap = () -> {
            long now = SystemClock.uptimeMillis();
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, navigation(landing));
        };
        // With no app that opens it, the tap is no click.
        tap.run();
        // No app resolves the landing URL, so nothing is started and no click is reported.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, heard.clicked);
        StandIn.installBrowser(landing);
        tap.run();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(landing, opened.getDataString());
        assertTrue(StandIn.waitFor(() -> logs("click").size() == 1));
        assertEquals(1, heard.clicked);

        // After the unit's interval (30 s) the next ad is requested; the first one logged once.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // Advancing the paused looper 30 s fires the refresh, giving a second ads request, while
        // the imp count stays at 1.
        assertTrue(StandIn.waitFor(() -> StandIn.server().hits(ADS).size() == 2));
        assertEquals(1, logs("imp").size());
    }

    @Test
    public void impressionWaitsUntilHalfTheBannerIsOnScreen() {
        StandIn.init("banner-1");
        StandIn.server().clearHits();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column);
        activity.setContentView(scroll);
        // The scroll view must be laid out before its height can size the spacer.
        StandIn.waitFor(() -> scroll.getHeight() > 0);
        // Only 20 of the banner's 50 px are on screen.
        View spacer = new View(activity);
        // The spacer is 20 px shorter than the viewport, so only the top 20 px of the 50 px banner
        // show; a 400 px viewport, for example, gives a 380 px spacer.
        column.addView(spacer, new LinearLayout.LayoutParams(1, scroll.getHeight() - 20));
        AMMBannerView banner = new AMMBannerView(activity);
        banner.setAdInfo(new AdInfo.Builder("banner-1").build());
        Heard heard = new Heard();
        banner.setAdViewListener(heard);
        column.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        banner.loadAd();

        pageFinished(page(banner));
        assertEquals(AdNetworkType.ADMIXER, heard.received);
        // With 20 of 50 px visible (40%), a drawn frame logs no impression.
        drawFrame(activity);
        assertEquals(0, logs("imp").size());

        // The user scrolls 10 px: 30 of 50 px are now on screen.
        scroll.scrollTo(0, 10);
        // 30 of 50 px is 60%, over half, so this frame leads to the one impression log.
        drawFrame(activity);
        assertTrue(StandIn.waitFor(() -> logs("imp").size() == 1));
    }

    /** The host's part: one frame of the window is drawn. */
    static void drawFrame(Activity activity) {
        // Idles first so pending layout runs and the decor view has a size for the bitmap.
        StandIn.waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        // Draws the whole view tree into an off-screen bitmap the size of the decor view; the idle
        // after it runs work posted while drawing.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        StandIn.waitFor(() -> true);
    }

    static boolean isInside(View view, View ancestor) {
        // Walks up the parent chain and stops with false at the first parent that is not a View,
        // such as the view root.
        for (Object p = view.getParent(); p != null; p = ((View) p).getParent()) {
            if (p == ancestor) return true;
            if (!(p instanceof View)) return false;
        }
        return false;
    }

    static WebResourceRequest navigation(String url) {
        // A main-frame GET with a user gesture and no redirect, handed to shouldOverrideUrlLoading
        // as a tapped link would be.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
