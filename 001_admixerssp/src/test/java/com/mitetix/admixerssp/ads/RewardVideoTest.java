/*
 * Loads an AMMRewardVideo once per test in setUp and shows it through VideoInterstitialTest.show,
 * which starts InterstitialVideoAdActivity and returns its AdVideoView. complete() fires the
 * VideoView's completion listener with the prepared MediaPlayer. The tests check that a completed
 * play adds one RewardInfo to rewards and posts one reward-callback hit naming the unit, while a
 * close before completion yields neither.
 */
package com.mitetix.admixerssp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;

import com.mitetix.admixerssp.StandIn;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.support.AdVideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {

    private Activity host;
    private AMMRewardVideo loaded;
    /**
     * Filled by the listener passed to show(). Only the RewardInfo overload records, so calls to
     * the no-argument overload are not counted.
     */
    private final List<RewardInfo> rewards = new ArrayList<>();

    @Before
    public void setUp() {
        StandIn.init("reward-1");
        StandIn.server().clearHits();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AMMRewardVideo.loadAd(host, new AdInfo.Builder("reward-1").build(), new AMMRewardVideoLoadCallback() {
            @Override public void onSuccessLoadReward(AdNetworkType type, AMMRewardVideo ad) { loaded = ad; }
            @Override public void onFailLoadReward(int code, String message) { }
        });
        // setUp blocks until the success callback stores the ad; a failed load leaves loaded null,
        // and the assertion stops the test there.
        assertTrue(StandIn.waitFor(() -> loaded != null));
    }

    private AdVideoView show() {
        // show() runs this lambda and then reads the activity the host was asked to start, so
        // loaded.show must start InterstitialVideoAdActivity from host.
        return VideoInterstitialTest.show(host, () -> loaded.show(host, new OnUserEarnedRewardListener() {
            @Override public void onUserEarnedReward() { }
            @Override public void onUserEarnedReward(RewardInfo info) { rewards.add(info); }
        }));
    }

    private static void complete(AdVideoView player, MediaPlayer mp) {
        ((ShadowVideoView) Shadow.extract(player.videoView)).getOnCompletionListener().onCompletion(mp);
        // Idling the main looper runs the work the completion posted, so rewards and callbacks can
        // be checked right afterwards.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void completedVideoEarnsTheRewardAndPostsItBack() throws Exception {
        AdVideoView player = show();
        // The media is prepared first, and the same MediaPlayer is then passed to the completion
        // listener.
        complete(player, VideoInterstitialTest.prepare(player));

        assertEquals(1, rewards.size());
        assertNotNull(rewards.get(0).getTransactionId());
        assertTrue(StandIn.waitFor(() -> StandIn.server().hits("/reward-callback").size() == 1));
        assertTrue(StandIn.server().hits("/reward-callback").get(0).contains("adunit_id=reward-1"));
    }

    @Test
    public void videoClosedBeforeItCompletesEarnsNothing() throws Exception {
        AdVideoView player = show();
        MediaPlayer mp = VideoInterstitialTest.prepare(player);
        // A reward video has no close button before it completes; the app closes it.
        loaded.closeInterstitialVideoAd();
        // The completion still arrives after the app's close; the test checks that no reward
        // follows from it.
        complete(player, mp);

        assertTrue(rewards.isEmpty());
        // The player still sends its complete tracker; by then a postback would have gone out too.
        assertTrue(StandIn.waitFor(() -> !StandIn.server().hits("/track/complete").isEmpty()));
        assertTrue(StandIn.server().hits("/reward-callback").isEmpty());
    }
}
