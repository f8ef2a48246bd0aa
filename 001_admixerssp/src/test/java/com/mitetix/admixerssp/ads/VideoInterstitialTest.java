/*
 * Tests AMMVideoInterstitial from load to close and holds helpers the other video tests reuse.
 * show() runs a show call, builds the InterstitialVideoAdActivity from the intent the host started
 * and returns its AdVideoView. prepare() plays the platform's role of preparing the media file,
 * and playTo() moves playback and lets the player's one-second tick run. Steps go load, show,
 * prepare, then playTo or completion, because trackers and the close button follow the prepared
 * player. Results are read from StandIn's tracker hits and from the ordered callback list in
 * listener.
 */
package com.mitetix.admixerssp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.mitetix.admixerssp.StandIn;
import com.mitetix.admixerssp.common.videoads.InterstitialVideoAdActivity;
import com.mitetix.admixerssp.support.AdVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoInterstitialTest {

    /** Records the callbacks in the order they come. */
    static class Recorder extends AdListener {
        /**
         * Appended in callback order, so whole sequences are compared with Arrays.asList. Failures
         * record only "failed", without the code.
         */
        final List<String> calls = new ArrayList<>();
        @Override public void onReceivedAd(String name, Object view) { calls.add("received"); }
        @Override public void onFailedToReceiveAd(Object view, String name, int code, String msg) { calls.add("failed"); }
        @Override public void onAdDisplayed() { calls.add("displayed"); }
        @Override public void onAdCompleted() { calls.add("completed"); }
        @Override public void onAdSkipped() { calls.add("skipped"); }
        @Override public void onAdClosed() { calls.add("closed"); }
    }

    private Activity host;
    private final Recorder listener = new Recorder();

    @Before
    public void setUp() {
        StandIn.init("video-1", "video-wrapper", "video-nomedia");
        StandIn.server().clearHits();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * load() returns after the first callback of either kind without asserting waitFor, so the
     * caller checks calls to tell success from failure.
     */
    private AMMVideoInterstitial load(String unit) {
        AMMVideoInterstitial ad = new AMMVideoInterstitial(host);
        ad.setAdInfo(new AdInfo.Builder(unit).build());
        ad.setAdListener(listener);
        ad.loadAd();
        StandIn.waitFor(() -> !listener.calls.isEmpty());
        return ad;
    }

    /** Shows the ad, lets the system start the activity it asked for, and returns its player. */
    static AdVideoView show(Activity host, Runnable show) {
        show.run();
        // getNextStartedActivity pops the intent, so each show() consumes the one start it caused.
        // Its component must be InterstitialVideoAdActivity or the assertion stops the test.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(InterstitialVideoAdActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from that same intent, so it reads the ad asset from the extras
        // the SDK put there.
        Activity activity = Robolectric.buildActivity(InterstitialVideoAdActivity.class, started).setup().get();
        return find((ViewGroup) activity.findViewById(android.R.id.content));
    }

    /**
     * Depth-first search that returns the first AdVideoView found, or null when the tree has none.
     */
    private static AdVideoView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AdVideoView) return (AdVideoView) child;
            AdVideoView inner = child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The host's part: the media file is prepared by the platform player. */
    static MediaPlayer prepare(AdVideoView player) throws Exception {
        return prepare(player.videoView);
    }

    /** The host's part: the media file of a video view is prepared by the platform player. */
    static MediaPlayer prepare(VideoView screen) throws Exception {
        // The path the SDK gave the VideoView is registered with ShadowMediaPlayer as 15,000 ms
        // long with no preparation delay, so a MediaPlayer on that path prepares at once.
        String path = ((ShadowVideoView) Shadow.extract(screen)).getVideoPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(15_000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(path);
        mp.prepare();
        ((ShadowVideoView) Shadow.extract(screen)).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /** The host's part: playback has reached the given position; the player's one-second tick follows. */
    static void playTo(AdVideoView player, int positionMs) {
        // seekTo sets the position, and the one-second idle lets the player's repeating tick read
        // it. For example, 12,000 of 15,000 ms is 80%, past all three quartiles.
        player.videoView.seekTo(positionMs);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static boolean hit(String tracker) {
        // The tracker name may carry a query, as in "impression?u=video-1", to tell the wrapper's
        // trackers from the inline ad's. The waitFor result is returned for the caller to assert.
        return StandIn.waitFor(() -> !StandIn.server().hits("/track/" + tracker).isEmpty());
    }

    @Test
    public void wrapperAdPlaysToTheEndWithItsTrackersAndCloses() throws Exception {
        AMMVideoInterstitial ad = load("video-wrapper");
        assertEquals(Arrays.asList("received"), listener.calls);
        // The wrapper was followed to the stand-in's inline VAST.
        assertEquals(1, StandIn.server().hits("/vast/video-1.xml").size());

        AdVideoView player = show(host, () -> ad.show(host));
        // The media URL comes from the inline VAST that the wrapper points to, under the StandIn
        // server's base URL.
        assertEquals(StandIn.server().baseUrl() + "/media/video.mp4",
                ((ShadowVideoView) Shadow.extract(player.videoView)).getVideoPath());

        MediaPlayer mp = prepare(player);
        // Impressions of the wrapper and of the inline ad, and the start tracker.
        assertTrue(hit("impression?u=video-wrapper"));
        assertTrue(hit("impression?u=video-1"));
        assertTrue(hit("start?u=video-1"));
        // Exactly one imp network log is expected, even though two impression trackers fire, one
        // for the wrapper and one for the inline ad.
        assertTrue(StandIn.waitFor(() -> StandIn.server().hits("/api/v1/mda/network-log").stream()
                .filter(h -> h.contains("log_type=imp")).count() == 1));

        playTo(player, 12_000);
        assertTrue(hit("firstQuartile"));
        assertTrue(hit("midpoint"));
        assertTrue(hit("thirdQuartile"));

        ((ShadowVideoView) Shadow.extract(player.videoView)).getOnCompletionListener().onCompletion(mp);
        assertTrue(hit("complete"));

        // A close after completion reports completed before closed and sends no skip tracker,
        // unlike the close in the next test.
        player.controlLayout.closeButton.performClick();
        assertEquals(Arrays.asList("received", "displayed", "completed", "closed"), listener.calls);
        assertTrue(StandIn.server().hits("/track/skip").isEmpty());
    }

    @Test
    public void closingAfterTheSkipOffsetSkipsTheAd() throws Exception {
        AMMVideoInterstitial ad = load("video-1");
        AdVideoView player = show(host, () -> ad.show(host));
        prepare(player);
        assertTrue(hit("impression?u=video-1"));
        // Back from the background, the platform prepares the same file again: no second impression.
        player.suspendPlayback();
        player.resumePlayback();
        prepare(player);

        // Before the VAST skip offset (5 s) the ad cannot be closed.
        playTo(player, 3_000);
        // At 3,000 ms the 5 s offset is not yet reached, so the button stays INVISIBLE; at 6,000
        // ms it is VISIBLE.
        assertEquals(View.INVISIBLE, player.controlLayout.closeButton.getVisibility());
        playTo(player, 6_000);
        assertEquals(View.VISIBLE, player.controlLayout.closeButton.getVisibility());

        player.controlLayout.closeButton.performClick();
        // A close before completion reports skipped where the previous test reported completed.
        assertEquals(Arrays.asList("received", "displayed", "skipped", "closed"), listener.calls);
        assertTrue(hit("skip?u=video-1"));
        assertEquals(1, StandIn.server().hits("/track/impression?u=video-1").size());
    }

    @Test
    public void vastWithoutMediaFileOrAScreenWithoutItsAdFails() {
        AMMVideoInterstitial ad = load("video-nomedia");
        // A VAST with no media file gives "failed" as the only callback, and the ad does not
        // report ready.
        assertEquals(Arrays.asList("failed"), listener.calls);
        assertTrue(!ad.isReady());

        // The ad screen started with an extra of the wrong type closes itself.
        Intent bad = new Intent(host, InterstitialVideoAdActivity.class).putExtra("VideoAdAsset", "no asset");
        // VideoAdAsset is given as a String rather than an asset. By the time setup() returns, the
        // activity has called finish().
        assertTrue(Robolectric.buildActivity(InterstitialVideoAdActivity.class, bad).setup().get().isFinishing());
    }
}
