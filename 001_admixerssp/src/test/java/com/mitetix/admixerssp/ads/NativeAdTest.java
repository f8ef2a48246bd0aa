package com.mitetix.admixerssp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetix.admixerssp.StandIn;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    static class Recorder extends AdListener {
        final List<String> calls = new ArrayList<>();
        @Override public void onReceivedAd(AdNetworkType type, Object view) { calls.add("received"); }
        @Override public void onFailedToReceiveAd(Object view, String name, int code, String msg) { calls.add("failed:" + code); }
        @Override public void onAdDisplayed() { calls.add("displayed"); }
        @Override public void onAdClicked() { calls.add("clicked"); }
    }

    private final Recorder listener = new Recorder();
    private Activity host;

    @Before
    public void setUp() {
        StandIn.init("native-1");
        StandIn.server().clearHits();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AMMNativeAdView load(NativeAdViewBinder binder) {
        AMMNativeAdView view = new AMMNativeAdView(host);
        host.setContentView(view);
        view.setAdInfo(new AdInfo.Builder("native-1").build());
        view.setViewBinder(binder);
        view.setAdViewListener(listener);
        view.loadAd();
        return view;
    }

    @Test
    public void theAdIsBoundIntoTheAppsViewsTrackedOnceOnDisplayAndATapOpensItsLink() {
        // The test build compiles no resources, so the platform's icon-and-text row stands in for
        // the app's layout: its title and icon views are bound by id.
        AMMNativeAdView view = load(new NativeAdViewBinder.Builder(android.R.layout.activity_list_item)
                .setTitleId(android.R.id.text1)
                .setIconImageId(android.R.id.icon)
                .build());
        assertTrue(StandIn.waitFor(() -> listener.calls.contains("received")));

        TextView title = view.findViewById(android.R.id.text1);
        assertEquals("Stub native title", title.getText().toString());
        ImageView icon = view.findViewById(android.R.id.icon);
        assertNotNull(icon.getDrawable());
        ViewGroup adLayout = (ViewGroup) title.getParent();
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        // The privacy icon is added to the layout with its image.
        ImageView privacy = (ImageView) adLayout.getChildAt(adLayout.getChildCount() - 1);
        assertNotSame(icon, privacy);
        assertNotNull(privacy.getDrawable());

        // Drawn on screen: the event tracker and the impression log, once.
        draw(view);
        assertTrue(listener.calls.contains("displayed"));
        assertTrue(StandIn.waitFor(() -> StandIn.server().hits("/track/native-imp").size() == 1));
        assertTrue(StandIn.waitFor(() -> logs("imp").size() == 1));
        draw(view);
        settle();
        assertEquals(1, StandIn.server().hits("/track/native-imp").size());

        // A tap on the ad opens its link and hits the click tracker.
        String landing = StandIn.server().baseUrl() + "/landing";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(landing)), browser);
        adLayout.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(landing, opened.getDataString());
        assertTrue(listener.calls.contains("clicked"));
        assertTrue(StandIn.waitFor(() -> StandIn.server().hits("/track/native-click").size() == 1 && logs("click").size() == 1));
    }

    @Test
    public void aBinderWithNoneOfTheRequiredViewsFailsBeforeAnyRequest() {
        load(new NativeAdViewBinder.Builder(android.R.layout.activity_list_item).setCtaId(android.R.id.text1).build());
        assertEquals("failed:-2147483647", listener.calls.get(0));
        settle();
        assertTrue(StandIn.server().hits("/api/v1/mad/ads").isEmpty());
    }

    /** The host's part: a frame of the window is drawn. */
    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** Lets the main looper and any request in flight run for half a second. */
    private static void settle() {
        long end = System.currentTimeMillis() + 500;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static List<String> logs(String type) {
        List<String> out = new ArrayList<>();
        for (String h : StandIn.server().hits("/api/v1/mda/network-log")) if (h.contains("log_type=" + type)) out.add(h);
        return out;
    }
}
