/*
 * Tests AMMVideoView, the in-layout VAST player, against the StandIn server. load() attaches the
 * view to a host activity and requests a unit. playing() then waits for received, finds the
 * VideoView, checks its media URL and plays the platform's part of preparing the media and
 * completing the first seek. The MediaPlayer created there stays in the player field, so tests can
 * read its volume and set its position. Controls are found by type and order through find() and
 * collect(), and tracker and network-log hits come from the server's records.
 */
package com.mitetix.admixerssp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.mitetix.admixerssp.StandIn;
import com.mitetix.admixerssp.common.core.AXAdVideoView;
import com.mitetix.admixerssp.common.core.AdNetworkType;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    /**
     * Reused by NativeAdTest. A failure is recorded as "failed:" followed by the code, so tests
     * can match an exact code; there is no entry for closed.
     */
    static class Recorder extends AdListener {
        final List<String> calls = new ArrayList<>();
        @Override public void onReceivedAd(AdNetworkType type, Object view) { calls.add("received"); }
        @Override public void onFailedToReceiveAd(Object view, String name, int code, String msg) { calls.add("failed:" + code); }
        @Override public void onAdDisplayed() { calls.add("displayed"); }
        @Override public void onAdClicked() { calls.add("clicked"); }
        @Override public void onAdCompleted() { calls.add("completed"); }
        @Override public void onAdSkipped() { calls.add("skipped"); }
    }

    private final Recorder listener = new Recorder();
    private Activity host;
    /**
     * Set by playing() and null until then, so tests read volume or set a position only after
     * calling it.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        StandIn.init("infeed-video-1", "video-wrapper", "video-nomedia");
        StandIn.server().clearHits();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AMMVideoView load(String unit) {
        AMMVideoView view = new AMMVideoView(host);
        host.setContentView(view);
        view.setAdInfo(new AdInfo.Builder(unit).build());
        view.setAdViewListener(listener);
        view.loadAd();
        return view;
    }

    /**
     * Returns the nth view of the type in depth-first pre-order, counting the root itself first,
     * or null when there are fewer than nth + 1. For example, nth 2 of ImageView is the third one
     * met.
     */
    private static <T extends View> T find(View root, Class<T> type, int nth) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.size() > nth ? found.get(nth) : null;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // A matching group is added before its children, which keeps each parent ahead of its
        // descendants in the list.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The host's part: the player has prepared the media and finished the first seek. */
    private VideoView playing(AMMVideoView view) throws Exception {
        assertTrue(StandIn.waitFor(() -> listener.calls.contains("received")));
        VideoView video = find(view, VideoView.class, 0);
        assertNotNull(video);
        String media = shadowOf(video).getVideoPath();
        assertEquals(StandIn.server().baseUrl() + "/media/video.mp4", media);
        // The media is 15,000 ms long with no preparation delay, so prepare() returns at once and
        // the 5 s skip offset falls inside the video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(15_000, 0));
        player = new MediaPlayer();
        player.setDataSource(media);
        player.prepare();
        // The prepared and seek-complete callbacks are fired by hand in that order. The test then
        // expects START state and the displayed callback.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeSeekCompleteListener();
        return video;
    }

    private static List<String> hits(String event) {
        // Tracker hits are read under /track/<event>?u=, the form the VAST trackers take in these
        // tests.
        return StandIn.server().hits("/track/" + event + "?u=");
    }

    private static List<String> logs(String type) {
        List<String> out = new ArrayList<>();
        for (String h : StandIn.server().hits("/api/v1/mda/network-log")) if (h.contains("log_type=" + type)) out.add(h);
        return out;
    }

    @Test
    public void theVastVideoPlaysInTheLayoutWithItsControlsTrackersClickAndCompletion() throws Exception {
        AMMVideoView view = load("infeed-video-1");
        VideoView video = playing(view);
        // The controls are taken as the first three ImageViews inside AXAdVideoView in tree order:
        // 0 is click-through, 1 is mute and 2 is skip. A reorder of that layout would change these
        // lookups.
        AXAdVideoView player = find(view, AXAdVideoView.class, 0);
        assertNotNull(player);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue(listener.calls.contains("displayed"));
        assertTrue(StandIn.waitFor(() -> hits("impression").size() == 1 && hits("start").size() == 1));
        assertTrue(StandIn.waitFor(() -> logs("imp").size() == 1));

        // Controls over the video: click-through, mute (the video starts muted), skip.
        ImageView clickThrough = find(player, ImageView.class, 0);
        ImageView mute = find(player, ImageView.class, 1);
        ImageView skip = find(player, ImageView.class, 2);
        assertEquals(View.VISIBLE, mute.getVisibility());
        assertEquals(View.VISIBLE, skip.getVisibility());
        // A left volume of 0 shows the muted start; one tap on mute raises it to 1.
        assertEquals(0f, shadowOf(this.player).getLeftVolume(), 0f);
        mute.performClick();
        assertEquals(1f, shadowOf(this.player).getLeftVolume(), 0f);

        // A tap on the click-through opens the landing page and hits the click tracker once.
        String landing = StandIn.server().baseUrl() + "/landing";
        StandIn.installBrowser(landing);
        clickThrough.performClick();
        // The landing intent is recorded on the application's shadow, and installBrowser has made
        // the URL resolvable first.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(landing, opened.getDataString());
        assertTrue(listener.calls.contains("clicked"));
        assertTrue(StandIn.waitFor(() -> hits("click").size() == 1 && logs("click").size() == 1));

        // The player reaches the end.
        shadowOf(video).getOnCompletionListener().onCompletion(this.player);
        // completed is recorded synchronously by the completion listener, while the complete
        // tracker hit is waited for.
        assertTrue(listener.calls.contains("completed"));
        assertTrue(StandIn.waitFor(() -> !hits("complete").isEmpty()));
    }

    @Test
    public void skipWorksOnlyOnceTheOffsetIsReached() throws Exception {
        AMMVideoView view = load("infeed-video-1");
        playing(view);
        AXAdVideoView player = find(view, AXAdVideoView.class, 0);
        ImageView skip = find(player, ImageView.class, 2);

        // Second 1 of a 5 s skip offset: a tap does nothing.
        shadowOf(this.player).setCurrentPosition(1_000);
        // 600 ms of main-looper time lets the polling read 1,000 ms, below the 5,000 ms offset, so
        // the skip tap is ignored.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        skip.performClick();
        assertTrue(!listener.calls.contains("skipped"));

        // Playback goes on past the offset; the polling keeps running and arms the skip.
        shadowOf(this.player).setCurrentPosition(5_000);
        // 1,100 ms covers at least one more poll, which reads 5,000 ms, exactly the offset. That
        // arms skip, and the skip tracker is then hit once.
        ShadowLooper.idleMainLooper(1_100, TimeUnit.MILLISECONDS);
        skip.performClick();
        assertTrue(listener.calls.contains("skipped"));
        assertTrue(StandIn.waitFor(() -> hits("skip").size() == 1));
    }

    @Test
    public void aWrapperPlaysItsResolvedMediaAndAUnitWithoutMediaFails() throws Exception {
        playing(load("video-wrapper"));
        // The wrapper's inline VAST is fetched exactly once, and received is reported once.
        assertTrue(StandIn.server().hits("/vast/video-1.xml").size() == 1);
        assertEquals(1, listener.calls.stream().filter("received"::equals).count());

        listener.calls.clear();
        load("video-nomedia");
        // A unit without media reports this exact code, compared as given, and hits the error
        // tracker once.
        assertTrue(StandIn.waitFor(() -> listener.calls.contains("failed:-2147483640")));
        assertTrue(!listener.calls.contains("received"));
        assertTrue(StandIn.waitFor(() -> hits("error").size() == 1));
    }
}
