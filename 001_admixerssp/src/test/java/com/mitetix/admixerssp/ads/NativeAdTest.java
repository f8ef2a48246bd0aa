/*
 * Drives AMMNativeAdView end to end under Robolectric against the StandIn server. Each test starts
 * a host activity, loads a unit through load() with a view binder, then waits on the shared
 * listener's recorded callback strings and on the server's recorded request paths. StandIn.init
 * must run before any load so the named units are known, and clearHits resets the server's log so
 * each test counts hits from zero. draw() and settle() play the host's part of drawing a frame and
 * letting background work finish, and logs() filters the network-log hits by log type.
 */
package com.mitetix.admixerssp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mitetix.admixerssp.StandIn;
import com.mitetix.admixerssp.common.nativeads.NativeAdVideoView;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixerssp.common.nativeads.NativeMainAdView;
import com.mitetix.admixerssp.test.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    /**
     * Shared by every load() call in a test, so a test that loads several units clears calls
     * between loads. Failures are recorded as "failed:" followed by the code, and the error
     * assertions compare against exactly that string.
     */
    private final VideoViewTest.Recorder listener = new VideoViewTest.Recorder();
    private Activity host;

    @Before
    public void setUp() {
        StandIn.init("native-1", "native-video", "native-badimage", "native-text", "native-noadm");
        StandIn.server().clearHits();
        // setup() takes the activity through create, start and resume, so the ad view attached
        // later sits in a resumed window.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The view becomes the activity's content before loading so the binder's layout is inflated
     * into a live window. Binder and listener are set before loadAd so the result reaches both.
     */
    private AMMNativeAdView load(String unit, NativeAdViewBinder binder) {
        AMMNativeAdView view = new AMMNativeAdView(host);
        host.setContentView(view);
        view.setAdInfo(new AdInfo.Builder(unit).build());
        view.setViewBinder(binder);
        view.setAdViewListener(listener);
        view.loadAd();
        return view;
    }

    /** The app's layout (src/test/res/layout/native_ad.xml) with all of its views named. */
    private static NativeAdViewBinder appBinder() {
        // Every id set here must exist in R.layout.native_ad. The failure test builds a binder
        // with only the CTA id to show that this alone is refused before any request.
        return new NativeAdViewBinder.Builder(R.layout.native_ad).setTitleId(R.id.title).setDescriptionId(R.id.description)
                .setAdvertiserId(R.id.advertiser).setCtaId(R.id.cta).setIconImageId(R.id.icon).setMainViewId(R.id.main).build();
    }

    @Test
    public void theAdIsBoundIntoTheAppsViewsTrackedOnceOnDisplayAndATapOpensItsLink() {
        AMMNativeAdView view = load("native-1", appBinder());
        // waitFor returns a boolean, and it is asserted so that a load which never reports
        // received stops the test instead of reading empty views.
        assertTrue(StandIn.waitFor(() -> listener.calls.contains("received")));

        assertEquals("Stub native title", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Stub advertiser", ((TextView) view.findViewById(R.id.advertiser)).getText().toString());
        assertEquals("A native ad from the stand-in server.", ((TextView) view.findViewById(R.id.description)).getText().toString());
        assertEquals("Learn more", ((Button) view.findViewById(R.id.cta)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.icon)).getDrawable());
        assertNotNull(((NativeMainAdView) view.findViewById(R.id.main)).getImageView().getDrawable());
        // The ad layout is reached through the title's parent, since the binder gives it no id.
        ViewGroup adLayout = (ViewGroup) view.findViewById(R.id.title).getParent();
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        assertNotNull(((ImageView) adLayout.getChildAt(adLayout.getChildCount() - 1)).getDrawable()); // the privacy icon

        // Drawn on screen: the event tracker and the impression log, once.
        draw(view);
        // The displayed callback is checked right after draw() without waiting, so drawing a frame
        // reports it at once.
        assertTrue(listener.calls.contains("displayed"));
        assertTrue(StandIn.waitFor(() -> StandIn.server().hits("/track/native-imp").size() == 1 && logs("imp").size() == 1));
        // A second frame plus a half-second settle gives any duplicate impression request time to
        // arrive, so a count of exactly one shows the impression is sent once per view.
        draw(view);
        settle();
        assertEquals(1, StandIn.server().hits("/track/native-imp").size());

        // A tap on the call to action opens the ad's link and hits the click tracker.
        String landing = StandIn.server().baseUrl() + "/landing";
        // installBrowser makes the landing URL resolvable so the click's intent can start. The
        // intent is then read from the application's shadow, where it is recorded.
        StandIn.installBrowser(landing);
        view.findViewById(R.id.cta).performClick();
        assertEquals(landing, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(listener.calls.contains("clicked"));
        assertTrue(StandIn.waitFor(() -> StandIn.server().hits("/track/native-click").size() == 1 && logs("click").size() == 1));
    }

    @Test
    public void aVastVideoMainAssetPlaysInTheMainSlot() throws Exception {
        // Here the main asset is a VAST video, so the main slot holds a NativeAdVideoView instead
        // of an image and getImageView() returns null.
        AMMNativeAdView view = load("native-video", appBinder());
        assertTrue(StandIn.waitFor(() -> listener.calls.contains("received")));
        NativeMainAdView main = view.findViewById(R.id.main);
        assertTrue(main.getChildAt(0) instanceof NativeAdVideoView);
        assertNull(main.getImageView());

        // The host's part: the media file is prepared and the first seek completes.
        NativeAdVideoView video = (NativeAdVideoView) main.getChildAt(0);
        VideoView screen = null;
        // The VideoView is searched among the video view's children, so its position among them
        // does not matter.
        for (int i = 0; i < video.getChildCount(); i++) if (video.getChildAt(i) instanceof VideoView) screen = (VideoView) video.getChildAt(i);
        // prepare() from VideoInterstitialTest gives the path a 15,000 ms length and fires the
        // view's prepared listener with a prepared MediaPlayer.
        MediaPlayer mp = VideoInterstitialTest.prepare(screen);
        shadowOf(mp).invokeSeekCompleteListener();
        // Paused by the user and played again, playback is still tracked.
        video.onPauseClicked();
        // Two seconds of main-looper time pass while paused. After play, seeking to 5,000 ms of
        // 15,000 (33%) and idling one second lets the tick see a position past the 25% mark, and
        // firstQuartile is sent.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        video.onPlayClicked();
        screen.seekTo(5_000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(StandIn.waitFor(() -> !StandIn.server().hits("/track/firstQuartile?u=native-video").isEmpty()));
    }

    @Test
    public void aBinderWithNoneOfTheRequiredViewsOrAFailedImageFails() {
        // Only the CTA id is set, so none of the required views is bound. The failure arrives
        // synchronously as the first recorded call, with no wait.
        load("native-1", new NativeAdViewBinder.Builder(R.layout.native_ad).setCtaId(R.id.cta).build());
        assertEquals("failed:-2147483647", listener.calls.get(0));
        // After settling, the ad request path has no hits, which shows the binder check runs
        // before any network request.
        settle();
        assertTrue(StandIn.server().hits("/api/v1/mad/ads").isEmpty());

        // The stand-in answers the main image's URL with 404: no ad is received.
        listener.calls.clear();
        // Images are fetched before received is reported: the 404 on the main image becomes a
        // failure with its own code, and the image URL is requested exactly once.
        load("native-badimage", appBinder());
        assertTrue(StandIn.waitFor(() -> !listener.calls.isEmpty()));
        assertEquals("failed:-2147483640", listener.calls.get(0));
        assertEquals(1, StandIn.server().hits("/img/missing.png").size());

        // An ad whose response has no markup fails too.
        listener.calls.clear();
        load("native-noadm", appBinder());
        assertTrue(StandIn.waitFor(() -> !listener.calls.isEmpty()));
        // Only the "failed:" prefix is checked, because this case's code is not pinned here.
        assertTrue(listener.calls.get(0).startsWith("failed:"));
    }

    @Test
    public void anAdWithoutImagesIsReceivedWithItsTexts() {
        // With no image assets the ad is still received and its title is bound, so images are
        // optional once the binder's views exist.
        AMMNativeAdView view = load("native-text", appBinder());
        assertTrue(StandIn.waitFor(() -> listener.calls.contains("received")));
        assertEquals("Stub native title", ((TextView) view.findViewById(R.id.title)).getText().toString());
    }

    /** The host's part: a frame of the window is drawn. */
    private static void draw(View view) {
        // The view may still measure 0 by 0, and Bitmap.createBitmap rejects a zero width or
        // height. Math.max(1, ...) keeps each side at least one pixel.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** Lets the main looper and any request in flight run for half a second. */
    private static void settle() {
        // The condition ignores the ad entirely and turns true only once 500 ms have passed. For
        // example, a call at time t returns at the first poll after t + 500.
        long end = System.currentTimeMillis() + 500;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static List<String> logs(String type) {
        List<String> out = new ArrayList<>();
        // Network-log hits are told apart by their log_type query value, for example "imp" or
        // "click". The hit string carries its query, so contains() can match it.
        for (String h : StandIn.server().hits("/api/v1/mda/network-log")) if (h.contains("log_type=" + type)) out.add(h);
        return out;
    }
}
