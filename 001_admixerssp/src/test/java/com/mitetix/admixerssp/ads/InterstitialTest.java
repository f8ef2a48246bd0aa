/*
 * Tests AMMInterstitial from load through show, tap and close against the StubAdServer. The
 * PageLoadingWebView shadow makes every loadDataWithBaseURL post onPageFinished, so creatives
 * finish without a step from the test. setUp starts the SDK with two units and a resumed host
 * activity. show() checks that the ad asked for InterstitialAdActivity, then builds that activity
 * from the same Intent so tests can reach its views. Recorder and list-backed callbacks capture
 * the order of listener and FullScreenContentCallback calls for exact comparison.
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
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mitetix.admixerssp.StandIn;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.common.staticads.InterstitialAdActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Config line below puts the shadow on every WebView created in this class's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InterstitialTest.PageLoadingWebView.class)
public class InterstitialTest {

    /** The host's part of a WebView: the page it is given finishes loading. */
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {
        /**
         * The WebView this shadow belongs to, handed back to onPageFinished.
         */
        @RealObject WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Calling super keeps ShadowWebView's record, which the creative checks read through
            // getLastLoadDataWithBaseURL.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            WebViewClient client = getWebViewClient();
            // Posting instead of calling makes onPageFinished run on a later looper idle, after
            // the SDK's own call returns. With no client set, nothing is posted.
            if (client != null) new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(real, baseUrl));
        }
    }

    /** Records the callbacks in the order they come. */
    static class Recorder extends AdListener {
        /**
         * Entries are appended in call order, so a whole sequence can be compared with List.of.
         */
        final List<String> calls = new ArrayList<>();
        @Override public void onReceivedAd(AdNetworkType type, Object view) { calls.add("received:" + type); }
        @Override public void onFailedToReceiveAd(Object view, String name, int code, String msg) { calls.add("failed"); }
        @Override public void onAdShowFailed(Object view, String name, int code, String msg) { calls.add("showFailed"); }
        @Override public void onAdDisplayed() { calls.add("displayed"); }
        @Override public void onAdClicked() { calls.add("clicked"); }
        @Override public void onAdClosed() { calls.add("closed"); }
    }

    private Activity host;

    @Before
    public void setUp() {
        StandIn.init("interstitial-1", "interstitial-nofill");
        StandIn.server().clearHits();
        // setup() creates, starts and resumes the host before any test asks it to start another
        // activity.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the loaded ad and lets the system start the activity it asked for. */
    private InterstitialAdActivity show(AMMInterstitial ad) {
        ad.show(host);
        // The shadow records the started Intent instead of launching it. That Intent then builds
        // the activity by hand, so the extras it carries reach InterstitialAdActivity.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(InterstitialAdActivity.class, started).setup().get();
    }

    private static WebView creative(InterstitialAdActivity activity) {
        // Only the direct children of contentLayout are searched for the WebView, unlike findText,
        // which recurses.
        ViewGroup content = activity.contentLayout;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void loadThenShowDisplaysTheCreativeAndTheCloseButtonAfterItsDelayCloses() {
        Recorder listener = new Recorder();
        AMMInterstitial ad = new AMMInterstitial(host);
        ad.setAdInfo(new AdInfo.Builder("interstitial-1").build());
        ad.setAdListener(listener);
        ad.loadAd();
        // Loading is asynchronous, so the test waits for the received call naming ADMIXER.
        assertTrue(StandIn.waitFor(() -> listener.calls.contains("received:" + AdNetworkType.ADMIXER)));

        InterstitialAdActivity activity = show(ad);
        WebView web = creative(activity);
        assertNotNull(web);
        // The served markup contains the landing URL under the server's base URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(StandIn.server().baseUrl() + "/landing"));
        assertTrue(listener.calls.contains("displayed"));
        // The creative's impression and the impression log, each once.
        assertTrue(StandIn.waitFor(() -> StandIn.server().hits("/track/imp?u=interstitial-1").size() == 1
                && StandIn.server().hits("/api/v1/mda/network-log").stream().filter(h -> h.contains("log_type=imp")).count() == 1));

        // The close button appears only after the unit's close_btn_delay (1 s).
        assertEquals(View.GONE, activity.closeButton.getVisibility());
        // Advancing the paused clock by exactly the 1 s delay runs the posted task that shows the
        // button.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, activity.closeButton.getVisibility());

        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
        // Exact list: no failure, click or extra display came between received, displayed and
        // closed.
        assertEquals(List.of("received:" + AdNetworkType.ADMIXER, "displayed", "closed"), listener.calls);
    }

    @Test
    public void staticLoadHandsOverAReadyAdWhoseTapOpensTheLandingPage() {
        List<String> shown = new ArrayList<>();
        AMMInterstitial[] loaded = new AMMInterstitial[1];
        // The static form creates the interstitial itself and hands it to the callback once it is
        // loaded.
        AMMInterstitial.loadAd(host, new AdInfo.Builder("interstitial-1").build(), new AMMInterstitialLoadCallback() {
            @Override public void onSuccessLoadInterstitial(AdNetworkType type, AMMInterstitial interstitial) { loaded[0] = interstitial; }
            @Override public void onFailLoadInterstitial(int code, String text) { }
        });
        assertTrue(StandIn.waitFor(() -> loaded[0] != null));
        // The ad handed to onSuccessLoadInterstitial already reports ready.
        assertTrue(loaded[0].isReady());

        // Set after loading and before show, so the show and click events go to this callback.
        loaded[0].setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdShowedFullScreenContent() { shown.add("showed"); }
            @Override public void onAdClicked() { shown.add("clicked"); }
        });
        InterstitialAdActivity activity = show(loaded[0]);
        WebView web = creative(activity);

        // A tap, then the navigation the creative starts.
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        String landing = StandIn.server().baseUrl() + "/landing";
        // The browser is installed before the navigation, so the intent resolves and the tap
        // counts as a click.
        StandIn.installBrowser(landing);
        // true means the WebView client handled the navigation itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, landing));

        // The VIEW intent is started from the ad activity, not from the host.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(landing, opened.getDataString());
        // showed comes before clicked, and nothing else reaches this callback.
        assertEquals(List.of("showed", "clicked"), shown);
        assertTrue(StandIn.waitFor(() -> StandIn.server().hits("/track/click?u=interstitial-1").size() == 1));
    }

    @Test
    public void popupVariantShowsItsButtonsAndKeepsTheBackKeySetting() {
        Recorder listener = new Recorder();
        PopupInterstitialAdOption option = new PopupInterstitialAdOption();
        // Each button gets a label and a colour string; both labels are searched for below to show
        // the popup drew them.
        option.setButtonLeft("Close ad", "#FFFFFF");
        option.setButtonRight("Quit app", "#FF8800");
        // false enables the back key, which is disabled by default.
        option.setDisableBackKey(false);
        AMMInterstitial ad = new AMMInterstitial(host);
        ad.setAdInfo(new AdInfo.Builder("interstitial-1")
                .interstitialAdType(AdInfo.InterstitialAdType.Popup).popupAdOption(option).build());
        ad.setAdListener(listener);
        ad.loadAd();
        // Waits on isReady rather than on a listener call.
        assertTrue(StandIn.waitFor(() -> ad.isReady()));

        InterstitialAdActivity activity = show(ad);
        assertNotNull(findText(activity.contentLayout, "Close ad"));
        assertNotNull(findText(activity.contentLayout, "Quit app"));

        // The back key is enabled by the option (it is disabled by default).
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Down then up, as a back-key press reaches an activity; the pair must finish it and
        // report closed.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(listener.calls.contains("closed"));
    }

    private static TextView findText(ViewGroup group, String text) {
        // Depth-first search by exact text; contentEquals compares against the CharSequence
        // without converting it to a String first.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView found = findText((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void showWithNothingLoadedFailsToShowAndAnEmptyUnitFailsToLoad() {
        List<String> calls = new ArrayList<>();
        AMMInterstitial ad = new AMMInterstitial(host);
        ad.setAdInfo(new AdInfo.Builder("interstitial-1").build());
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdFailedToShowFullScreenContent(AdError error) { calls.add("showFailed:" + error.getCode()); }
        });
        // show before any load reports through the callback instead of starting an activity.
        ad.show(host);
        // The expected code is written as its raw int value, and no activity may have been
        // started.
        assertEquals(List.of("showFailed:-2147483640"), calls);
        assertNull(shadowOf(host).getNextStartedActivity());

        // interstitial-nofill returns no ad, so only onFailLoadInterstitial should run.
        AMMInterstitial.loadAd(host, new AdInfo.Builder("interstitial-nofill").build(), new AMMInterstitialLoadCallback() {
            @Override public void onSuccessLoadInterstitial(AdNetworkType type, AMMInterstitial interstitial) { calls.add("loaded"); }
            @Override public void onFailLoadInterstitial(int code, String text) { calls.add("loadFailed"); }
        });
        assertTrue(StandIn.waitFor(() -> calls.contains("loadFailed")));
        assertFalse(calls.contains("loaded"));
    }
}
