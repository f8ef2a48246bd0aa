/*
 * Plays one video ad from a VideoAdAsset inside a RelativeLayout and fires its tracking URLs as
 * playback moves forward. createView builds the child views, sets the media path and lets the
 * player prepare asynchronously. onPrepared then seeks, and the seek-complete callback starts
 * playback and a DelayedCommand poll. onComplete runs that poll (tag 1) and the skip/countdown
 * repaint (tag 2), and sendTracker turns each event name into HTTP requests. stopVideo releases
 * the player and clears view references so late callbacks return early. stop() then removes the
 * child views, and lifecycle, error and button handlers report numeric event codes to the
 * EventListener.
 */
package com.mitetix.admixerssp.common.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.support.DelayedCommand;
import com.mitetix.admixerssp.common.command.HttpCommand;
import com.mitetix.admixerssp.common.util.CollectTimestamp;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;
import com.mitetix.admixerssp.support.EventListener;

import java.util.ArrayList;
import java.util.Objects;

public class AXAdVideoView extends RelativeLayout implements Command.OnCommandCompletedListener , MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Source of media URL, click-through and every tracker list. It must be set by createView
     * before any callback or sendTracker runs.
     */
    private VideoAdAsset videoAsset;
    private VideoView videoView;
    private ImageView clickOverlay;
    /**
     * Tag-1 poll: 50 ms after the first seek completes, then every 500 ms. It is nulled by
     * stopVideo, which ends the polling.
     */
    private DelayedCommand progressTimer;
    /**
     * Current sound state. createView sets it from adConfig.isMuted(), and it is reapplied on
     * every seek completion.
     */
    private boolean muted = false;
    private ImageView muteButton;
    /**
     * Whole seconds from the player's duration in ms, truncated, e.g. 30999 ms gives 30.
     */
    private int durationSec;
    private MediaPlayer mediaPlayer;
    private boolean renderStarted;
    private AdConfig adConfig;
    /**
     * Quartile marks use integer division of durationSec, e.g. 30 s gives 7, 15 and 22.
     */
    private int firstQuartileSec;
    private int midpointSec;
    private  int thirdQuartileSec;

    /**
     * Tag-2 command with zero delay, re-created by each tag-1 tick, that repaints the skip button
     * and countdown.
     */
    private  DelayedCommand overlayTimer;
    /**
     * Guards the first-start work in the seek listener. onError sets it so START is never sent
     * after a failure.
     */
    private boolean startSent;
    /**
     * Seconds before skipping is allowed. It stays 0 for Reward ads, which never create a skip
     * button, so the tag-2 skip branch is skipped.
     */
    private int skipOffsetSec;
    private ImageView skipButton;
    private boolean skipClicked;
    private boolean completed;
    /**
     * Playback position in milliseconds captured by onPause. onPrepared and onResume seek to it.
     */
    private int resumePosition;
    /**
     * These once-only flags keep each tracker from firing again when a second is polled more than
     * once.
     */
    private boolean firstQuartileSent;
    private boolean midpointSent;
    private boolean thirdQuartileSent;
    private boolean impressionSent;
    private boolean clickSent;
    private ImageView closeButton;
    private TextView countdownText;
    private ProgressBar progressBar;
    /**
     * Kept from the constructor because every child view is built with it. It is cast to Activity
     * whenever getFullscreen() is 1.
     */
    private Context context;


    private EventListener listener;
    private AudioManager audioManager = null;

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Only detaches child views. Timers and the player are handled by stopVideo, which callers run
     * first.
     */
    public void stop() {
        AdMixerLog.d("AdMixer VideoAdView Stopping");
        removeAllViews();
        AdMixerLog.d("AdMixer VideoAdView Stopped");
    }

    /**
     * Order matters here. The video view must exist before the overlay, mute, skip and close
     * buttons, because their layout rules reference its id. The skip button also sits START_OF the
     * click overlay, so the overlay must come first.
     */
    public void createView(AdConfig adConfig, VideoAdAsset videoAsset) {
        this.adConfig = adConfig;
        this.videoAsset = videoAsset;
        try {
            applyBlackBackground();
            createVideoView();
            createClickOverlay();
            createMuteButton();

            // The video type holds a VideoPosition ordinal as a decimal string. Reward ads get no skip
            // button.
            if (!adConfig.getVideoType().equals(String.valueOf(AdConfig.VideoPosition.Reward.ordinal()))) {
                createSkipButton();
            }

            // The close button is left out only for OutStream with getFullscreen() 0. Every other
            // combination creates it, hidden.
            if (!(adConfig.getVideoType().equals(String.valueOf(AdConfig.VideoPosition.OutStream.ordinal())) && adConfig.getFullscreen() == 0)) {
                createCloseButton();
            }

            // Set after the buttons exist. It is only applied to the player once the first seek
            // completes.
            muted = adConfig.isMuted();

            this.countdownText = new TextView(this.context);
            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            this.countdownText.setId(View.generateViewId());
            this.countdownText.setTextColor(Color.parseColor("#ffffff"));
            this.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // With getFullscreen() 0 the countdown sits in this view's top-right corner.
            if (this.adConfig.getFullscreen() == 0){
                tvParams.addRule(ALIGN_PARENT_TOP);
                tvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                this.countdownText.setLayoutParams(tvParams);
                this.addView(this.countdownText,tvParams);

            } else {
                // Otherwise it goes into the parent, 50 px from the right edge. This needs the
                // view already attached to a RelativeLayout parent, or the cast fails and the
                // catch block runs.
                tvParams.addRule(ALIGN_PARENT_TOP);
                tvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                tvParams.setMargins(0,0,50,0);
                this.countdownText.setLayoutParams(tvParams);
                ((RelativeLayout) this.getParent()).addView(this.countdownText,tvParams);
            }

            // The spinner shows until the first seek completes, when the seek listener hides it
            // and nulls the field.
            if (this.progressBar == null) {
                progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleLarge);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                if (this.adConfig.getFullscreen() == 0) {
                    this.addView(this.progressBar, params);
                } else {
                    ((RelativeLayout) this.getParent()).addView(this.progressBar,params);
                }
            }

            // Setting the path starts asynchronous preparation. onPrepared, or onError, follows
            // later on the main thread.
            startVideoPlayback();

            this.audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);


        } catch (Exception e){
            // Any failure while building leaves the close button visible and the spinner gone, so
            // the ad can still be dismissed, and the listener hears of the failure.
            e.printStackTrace();

            if(this.closeButton != null) {
                this.closeButton.setVisibility(VISIBLE);
            }

            if(this.progressBar != null) {
                this.progressBar.setVisibility(GONE);
            }

            AdMixerLog.e(e.getMessage());
            if (this.listener != null) this.listener.handleSingleEvent(1,  1, 0, e.getMessage());
        }
    }

    /**
     * Safe to call more than once: each step checks for null. Nulling videoView and mediaPlayer
     * makes later poll ticks and onPrepared return early. The skip, close and countdown views keep
     * their references.
     */
    public void stopVideo() {
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }

        if (this.overlayTimer != null) {
            this.overlayTimer.cancel();
            this.overlayTimer = null;
        }

        if (this.videoView != null) {
            this.videoView.stopPlayback();
        }

        if (this.skipButton != null) {
            this.skipButton.setVisibility(GONE);
        }

        if(this.muteButton != null) {
            this.muteButton.setVisibility(GONE);
        }

        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }

        this.videoView = null;
        this.mediaPlayer = null;
        this.clickOverlay = null;
        this.muteButton = null;
    }

    @Override //implements MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mp) {
        try {
            this.mediaPlayer = mp;

            // stopVideo may already have run, in which case the prepared player is ignored.
            if (this.videoView == null) {
                return;
            }

            if (mp == null) {
                return;
            }
            // A duration under 4 s makes firstQuartileSec 0. The seconds > 0 check in onComplete
            // then keeps that quartile from firing.
            this.durationSec = this.mediaPlayer.getDuration() / 1000;
            this.firstQuartileSec = (this.durationSec / 4);
            this.midpointSec = (this.durationSec / 2);
            this.thirdQuartileSec = (3 * this.durationSec / 4);

            // Runs after every seek, including the seek to 0 on first start. On repeat seeks it
            // only restarts playback and reapplies the mute state, which also resends the MUTE or
            // UN_MUTE tracker.
            this.mediaPlayer.setOnSeekCompleteListener(player -> {
                this.videoView.start();
                if (startSent) {
                    if (this.muted) {
                        this.mute();
                    } else {
                        unmute();
                    }
                }

                // First start only: hide the spinner, send START, then apply the initial mute
                // state.
                if (!startSent) {
                    startSent = true;
                    if (this.progressBar != null) {
                        this.progressBar.setVisibility(View.INVISIBLE);
                        this.progressBar = null;
                    }
                    sendTracker(VideoAdAsset.TrackingEvent.START.toString(), "");

                    if (this.muted) {
                        mute();
                    } else {
                        unmute();
                    }
                }

                // Any earlier poll is cancelled so only one tag-1 chain runs. The first tick comes
                // after 50 ms.
                if (this.progressTimer != null) {
                    this.progressTimer.cancel();
                    this.progressTimer = null;
                }
                this.progressTimer = new DelayedCommand(50, this);
                this.progressTimer.setTag(1);
                this.progressTimer.execute();

                // Impression and creativeView are sent once, on the first successful start. The
                // listener gets event 1004 once.
                if (!this.impressionSent) {
                    this.impressionSent = true;
                    sendTracker("impression", "");
                    sendTracker(VideoAdAsset.TrackingEvent.CREATIVE_VIEW.toString(), "");
                }
                if (!this.renderStarted) {
                    this.renderStarted = true;
                    this.listener.handleSingleEvent(1004,  0, 0, null);
                }
            });

            VideoView videoView = this.videoView;
            if (videoView != null) {
                // resumePosition is 0 on first prepare, so playback starts from the beginning.
                videoView.seekTo(this.resumePosition);
            }

            // The controls stay invisible until the media is ready.
            this.countdownText.setVisibility(VISIBLE);
            this.muteButton.setVisibility(VISIBLE);
            this.clickOverlay.setVisibility(VISIBLE);
        } catch (Exception e){
            stopVideo();
            sendTracker("error", "");

            if (this.progressBar != null) {
                this.progressBar.setVisibility(View.GONE);
            }
            if (this.closeButton != null) {
                this.closeButton.setVisibility(View.VISIBLE);
            }

            this.listener.handleSingleEvent(1,  1, 0, e.getMessage());
            stop();
        }
    }

    /**
     * Only seeks when a position was saved. The seek-complete listener then calls start, so
     * nothing else resumes playback here.
     */
    public void onResume() {
        VideoView videoView = this.videoView;
        if (videoView != null) {
            if (this.resumePosition > 0) {
                videoView.seekTo(this.resumePosition);
            }
        }
    }

    /**
     * Saves the position before pausing so onResume can seek back to it. A player in a bad state
     * only loses the saved position; pause and the PAUSE tracker still run.
     */
    public void onPause() {
        if (this.videoView != null && this.mediaPlayer != null) {
            try {
                this.resumePosition = this.mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e){
                e.printStackTrace();
                AdMixerLog.d("AdVideoView IllegalStateException: " +e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                AdMixerLog.d("AdVideoView Exception: " +e.getMessage());
            }
            this.videoView.pause();
            sendTracker(VideoAdAsset.TrackingEvent.PAUSE.toString(), "");
        }
    }

    @Override //implements MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp) {
        stopVideo();
        if (!this.completed) {
            this.completed = true;
            sendTracker(VideoAdAsset.TrackingEvent.COMPLETE.toString(), "");
            sendTracker("videoCompleteCallback", "");
        }

        this.listener.handleSingleEvent(1006, 0, 0, null);

        // Views are removed unless this is OutStream with getFullscreen() 1 or a Reward ad. Those keep
        // the layout, e.g. for the companion image or the countdown.
        if (!(adConfig.getVideoType().equals(String.valueOf(AdConfig.VideoPosition.OutStream.ordinal())) && adConfig.getFullscreen() == 1)
        && !(adConfig.getVideoType().equals(String.valueOf(AdConfig.VideoPosition.Reward.ordinal())))) {
            stop();
        }
        // With getFullscreen() 1, the companion image replaces the video after completion.
        if (adConfig.getFullscreen() == 1){
            showCompanionAd();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Informational only. Returning false leaves the default handling of each info code to the
        // player.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_VIDEO_RENDERING_START");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_START");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_END");
        }
        return false;
    }


    /**
     * Marking the start as sent stops a later seek completion from sending START. Returning true
     * reports the error as handled, so VideoView does not go on to its own error handling.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AdMixerLog.d("MediaPlayer Error : what = " + what
                + " / extra = " + extra
        );
        this.startSent = true;
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.INVISIBLE);
            this.progressBar = null;
        }

        stopVideo();
        sendTracker("error", "");
        stop();
        // The close button reference outlives stop(). With getFullscreen() 1 it sits in the parent and
        // stays usable.
        if (this.closeButton != null) {
            this.closeButton.setVisibility(View.VISIBLE);
        }
        this.listener.handleSingleEvent(1,  1, 0, "MediaPlayer Error");

        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        AdMixerLog.d("MediaPlayer : " + width + " x " + height);
    }

    /**
     * Acts only when the close button is showing, so back is ignored during the skip countdown of
     * a full-screen ad. Before completion it counts as a skip (SKIP and 1007), then always sends
     * CLOSE_LINEAR and 1003.
     */
    public void onBackPress() {
        if (this.closeButton != null && this.closeButton.getVisibility() == View.VISIBLE) {
            stopVideo();
            if (!this.completed) {
                sendTracker(VideoAdAsset.TrackingEvent.SKIP.toString(), "");

                this.listener.handleSingleEvent(1007, 0 ,0 ,null);
            }
            sendTracker(VideoAdAsset.TrackingEvent.CLOSE_LINEAR.toString(), "");
            this.listener.handleSingleEvent(1003,  0,  0, null);
            stop();

            // With getFullscreen() 1 the view fills an Activity, which is finished. This needs the
            // context to be an Activity.
            if (adConfig.getFullscreen() == 1){
                ((Activity) this.context).finish();
            }
        }
    }

    @Override
    public void onComplete(Command command) {
        if (command.getTag() == 1) {
            VideoView videoView = this.videoView;
            // A missing or paused player ends the tag-1 chain: nothing is rescheduled, so polling
            // restarts only on the next seek completion.
            if (videoView == null || !videoView.isPlaying()) {
                String videoInfo = " MediaPlayer : ";
                videoInfo = this.videoView == null ? videoInfo +" null " : videoInfo +"isPlaying : "+ this.videoView.isPlaying();
                AdMixerLog.d(videoInfo);
                return;
            }

            int seconds = this.videoView.getCurrentPosition() / 1000;

            // The else-if chain fires at most one quartile per tick. Because ticks come every 500
            // ms, each whole second is normally seen twice before moving on.
            if (seconds > 0) {
                if ((seconds == this.firstQuartileSec) && !this.firstQuartileSent) {
                    this.firstQuartileSent = true;
                    sendTracker(VideoAdAsset.TrackingEvent.FIRST_QUARTILE.toString(), "");
                    sendTracker("VideoFirstQuartileCallback","");
                } else if ((seconds == this.midpointSec) && !this.midpointSent) {
                    this.midpointSent = true;
                    sendTracker(VideoAdAsset.TrackingEvent.MID_POINT.toString(), "");
                    sendTracker("VideoMidpointCallback","");
                } else if ((seconds == this.thirdQuartileSec) && !this.thirdQuartileSent) {
                    this.thirdQuartileSent = true;
                    sendTracker(VideoAdAsset.TrackingEvent.THIRD_QUARTILE.toString(), "");
                    sendTracker("VideoThirdQuartileCallback","");
                }
            }

            // Progress trackers are keyed by whole seconds as strings. The entry is removed after
            // sending, so each offset fires once.
            if((this.videoAsset.getTrackingEventProgressList() != null)
            && (this.videoAsset.getTrackingEventProgressList().get(String.valueOf(seconds)) != null)
            ){
                sendTracker("progress", String.valueOf(seconds));
                this.videoAsset.getTrackingEventProgressList().remove(String.valueOf(seconds));
            }


            // After the first 50 ms tick, the poll continues at 500 ms. A command notifies its
            // listener only once, so each tick builds a new one.
            this.progressTimer = new DelayedCommand(500, this);
            this.progressTimer.setTag(1);
            this.progressTimer.execute();

            // The tag-2 repaint runs right after each poll tick.
            this.overlayTimer = new DelayedCommand(0, this);
            this.overlayTimer.setTag(2);
            this.overlayTimer.execute();
        }

        if (command.getTag() == 2) {
            // Same whole-second position as the poll, taken from mediaPlayer directly.
            int seconds = mediaPlayer.getCurrentPosition() / 1000;
            if (this.skipOffsetSec > 0) {
                // Worked example: skipOffsetSec 5 at second 2 leaves 3, so a countdown of 3 is
                // drawn. At second 4 only 1 remains, so the skip branch below runs.
                if (this.skipOffsetSec - seconds > 1) {
                    this.skipButton.setImageBitmap(adConfig.getFullscreen() == 0?
                            BitmapAssets.skipCountdownBitmap(skipOffsetSec - seconds)
                            :BitmapAssets.skipCountdownBitmapFullScreen(skipOffsetSec - seconds)
                    );
                } else if (this.skipOffsetSec - seconds <= 1) {
                    // With getFullscreen() 0 the skip image switches to its ready state. With
                    // getFullscreen() 1 skipping is done through the close button instead.
                    if (adConfig.getFullscreen() == 0){
                        this.skipButton.setImageBitmap(BitmapAssets.skipCountdownBitmap(0));
                    } else if (adConfig.getFullscreen() == 1) {
                        if(this.skipButton != null) {
                            this.skipButton.setVisibility(GONE);
                        }
                        if(this.closeButton != null) {
                            this.closeButton.setVisibility(View.VISIBLE);
                        }
                    }

                    if (this.skipButton != null) {
                        // Armed only once the offset is reached. skipClicked keeps repeated taps
                        // from sending SKIP and 1007 more than once.
                        this.skipButton.setOnClickListener((v -> {
                            if (!this.skipClicked) {
                                this.skipClicked = true;
                                stopVideo();
                                sendTracker(VideoAdAsset.TrackingEvent.SKIP.toString(), "");
                                this.listener.handleSingleEvent(1007, 0 ,0 ,null);
                                stop();
                                // Full-screen ads close their Activity after a skip.
                                if (adConfig.getFullscreen() == 1){
                                    ((Activity) this.context).finish();
                                }
                            }
                        }));
                    }
                    // Cleared so the next tag-1 tick builds and runs a fresh tag-2 command.
                    this.overlayTimer.cancel();
                    this.overlayTimer = null;
                }
            }
            // Reward ads show the seconds left, durationSec minus the current second, e.g. 30 − 12
            // gives 18, followed by a fixed suffix.
            if (adConfig.getVideoType().equals(String.valueOf(AdConfig.VideoPosition.Reward.ordinal()))){
                this.countdownText.setText(durationSec - seconds + "초 후 종료");
            }
        }
    }

    /**
     * Maps an event name to its URL list in videoAsset. Names without a dedicated case are looked
     * up in getTrackingEventList(). For "progress", value is the second key. A missing list sends
     * nothing.
     */
    public void sendTracker(String eventName, String value){
        ArrayList<String> trackers = null;
        switch (eventName){
            case "progress":
                trackers = this.videoAsset.getTrackingEventProgressList().get(value);
                break;
            case "impression":
                trackers = this.videoAsset.getImpression();
                break;
            case "VideoStartCallBack":
                trackers = this.videoAsset.getVideoStartCallBack();
                break;
            case "VideoFirstQuartileCallback":
                trackers = this.videoAsset.getVideoFirstQuartileCallback();
                break;
            case "VideoMidpointCallback":
                trackers = this.videoAsset.getVideoMidpointCallback();
                break;
            case "VideoThirdQuartileCallback":
                trackers = this.videoAsset.getVideoThirdQuartileCallback();
                break;
            case "videoCompleteCallback":
                trackers = this.videoAsset.getVideoCompleteCallback();
                break;
            case "VideoImpressionCallback":
                trackers = this.videoAsset.getVideoImpressionCallback();
                break;
            case "CompanionClickTracking":
                trackers = this.videoAsset.getCompanionClickTracking();
                break;
            case "clickTracking":
                trackers = this.videoAsset.getClickTracking();
                break;
            case "error":
                trackers = this.videoAsset.getError();
                break;
            default:
                trackers = this.videoAsset.getTrackingEventList().get(eventName);
        }

        if (trackers == null) { return; }

        AdMixerLog.d("sendTracker : "+ eventName);
        StringBuilder extraQuery = null;
        // Only the complete callback gets the extra query appended.
        if (eventName.equals("videoCompleteCallback")) {
            extraQuery = buildExtraQuery(extraQuery);
        }

        int trackerCnt = trackers.size();

        for (int i = 0; i < trackerCnt; i++) {
            // Blank entries are skipped, so an empty URL in the asset never produces a request.
            if (TextUtils.isEmpty(trackers.get(i))) {
                continue;
            }

            String trackerUrl = trackers.get(i);

            // An empty builder counts as empty, so URLs are left unchanged when no click URL is
            // configured.
            if (!TextUtils.isEmpty(extraQuery)) {
                trackerUrl = trackers.get(i) + extraQuery;
            }

            // One HttpCommand per URL. Its completion is reported to onComplete, which ignores
            // tags other than 1 and 2.
            HttpCommand httpCommand = new HttpCommand(this.context, this);
            httpCommand.setUrl(trackerUrl);
            httpCommand.execute();
        }
    }

    //constructor
    public AXAdVideoView(Context context) {
        // Each constructor stores the context, which later builds every child view.
        super(context);
        this.context = context;
    }

    public AXAdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AXAdVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public AXAdVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }


    //implementation methods
    private void applyBlackBackground() {
        this.setBackgroundColor(Color.parseColor("#000000"));
    }

    /**
     * Listeners are attached before the path is set in startVideoPlayback, so preparation and
     * error callbacks reach this class.
     */
    private void createVideoView() {
        if (this.videoView == null) {
            this.videoView = new VideoView(context);
            this.videoView.setId(View.generateViewId());
            this.videoView.setZOrderMediaOverlay(true);
            this.videoView.setKeepScreenOn(true);
            this.videoView.setOnPreparedListener(this);
            this.videoView.setOnCompletionListener(this);
            this.videoView.setOnErrorListener(this);
            this.videoView.setOnInfoListener(this);

            LayoutParams params;
            // With getFullscreen() 0 the video height wraps its content. Otherwise it fills the parent.
            if (this.adConfig.getFullscreen() == 0) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }else {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }

            params.addRule(CENTER_IN_PARENT);
            // A faint top-to-bottom gradient from transparent to a light translucent black sits
            // behind the video.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0x11000000});
            this.videoView.setBackground(gradientDrawable);
            this.addView(this.videoView, params);
        }
    }


    private void createClickOverlay() {
        if (this.clickOverlay == null){
            this.clickOverlay = new ImageView(this.context);
            this.clickOverlay.setId(View.generateViewId());
            // Opens the first click-through URL. A null entry makes requireNonNull throw. Event
            // 1005 is reported only when the URL opens, while the click tracker is sent on the
            // first tap whatever the result.
            this.clickOverlay.setOnClickListener(v -> {
                if(UrlOpener.openUrl(this.context, Objects.requireNonNull(this.videoAsset.getClickThrough().get(0)))){
                    this.listener.handleSingleEvent(1005,  0, 0, null);
                }
                if (!this.clickSent) {
                    this.clickSent = true;
                    sendTracker("clickTracking", "");
                }
            });
            this.clickOverlay.setImageBitmap(BitmapAssets.clickThroughBitmap());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Pinned to the video's bottom-right corner and hidden until onPrepared makes it
            // visible.
            params.addRule(ALIGN_RIGHT, this.videoView.getId());
            params.addRule(ALIGN_BOTTOM, this.videoView.getId());
            this.clickOverlay.setAdjustViewBounds(true);
            this.clickOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
            this.clickOverlay.setLayoutParams(params);
            this.clickOverlay.setVisibility(View.INVISIBLE);
            this.addView(this.clickOverlay, params);
        }
    }


    private void createMuteButton() {
        if (this.muteButton == null) {
            this.muteButton = new ImageView(context);
            // Toggles through mute and unmute, which also update the icon and send the tracker.
            this.muteButton.setOnClickListener(v -> {
                 if (this.muted){
                    unmute();
                } else {
                    mute();
                }
            });
            this.muteButton.setImageBitmap(BitmapAssets.unmutedBitmap());
            // A 34 dp square at the video's bottom-left, with 10 dp padding on the left and
            // bottom.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(this.context, 34), DisplayUtil.dpToPx(this.context, 34));
            params.addRule(ALIGN_LEFT, this.videoView.getId());
            params.addRule(ALIGN_BOTTOM, this.videoView.getId());
            int margin = DisplayUtil.dpToPx(this.context, 10);
            this.muteButton.setPadding(margin, 0, 0, margin);
            this.muteButton.setAdjustViewBounds(true);
            this.muteButton.setLayoutParams(params);
            this.muteButton.setVisibility(View.INVISIBLE);
            this.addView(this.muteButton, params);

        }
    }

    /**
     * Only the first media file is played, and the list must not be empty.
     */
    private void startVideoPlayback() {
        this.videoView.setVideoPath(this.videoAsset.getMediaFileList().get(0));
        this.videoView.requestFocus();
    }

    /**
     * Reached from onCompletion only when getFullscreen() is 1. It hides the countdown and shows the
     * close button, then swaps in the companion image if a static resource exists.
     */
    private void showCompanionAd(){

        if (this.countdownText != null) {
            this.countdownText.setVisibility(GONE);
        }

        if (this.closeButton != null) {
            this.closeButton.setVisibility(View.VISIBLE);
        }

        if(this.videoAsset.getStaticResource() != null) {
            if(this.videoView != null){
                videoView.stopPlayback();
                this.removeView(this.videoView);
            }
            ImageView companionImageView = new ImageView(this.context);
            companionImageView.setAdjustViewBounds(true);
            companionImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams params;

            if(adConfig.getFullscreen() == 0) {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            } else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            }

            // stop() clears all child views before the image is loaded and added, so the companion
            // image ends up as the only child of this view.
            try {
                stop();
                Glide.with(this.context).load(this.videoAsset.getStaticResource().get(0)).into(companionImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.addView(companionImageView, params);

            companionImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tracks the click and closes the ad only if the companion URL actually opens.
                    if(UrlOpener.openUrl(AXAdVideoView.this.context, Objects.requireNonNull(videoAsset.getCompanionClickThrough().get(0)))){
                        if (listener != null) {
                            listener.handleSingleEvent(1005,  0, 0, null);
                        }
                        sendTracker("CompanionClickTracking","");
                        stopVideo();
                        AXAdVideoView.this.listener.handleSingleEvent(1003, 0, 0, null);
                        stop();
                        // Full-screen companions finish their Activity after the click-through.
                        if (adConfig.getFullscreen() == 1){
                            ((Activity)AXAdVideoView.this.context).finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * Both need muteButton to exist. The volume only changes once mediaPlayer is set by
     * onPrepared.
     */
    private void mute() {
        this.muteButton.setImageBitmap(BitmapAssets.mutedBitmap());
        this.setVolume(0);
        this.muted = true;
        sendTracker(VideoAdAsset.TrackingEvent.MUTE.toString(), "");
    }

    private void unmute() {
        this.muteButton.setImageBitmap(BitmapAssets.unmutedBitmap());
        this.setVolume(100);
        this.muted = false;
        sendTracker(VideoAdAsset.TrackingEvent.UN_MUTE.toString(), "");
    }


    /**
     * Maps 0–100 onto a log curve: volume = 1 − ln(100 − n)/ln(100). Worked values: n = 0 gives 0,
     * n = 50 gives about 0.15, n = 100 gives 1.
     */
    private void setVolume(int volumePercent) {
        if (mediaPlayer != null) {
            double maxVolPercentage = 100;
            double currentVolPersentage = (maxVolPercentage - volumePercent);
            // log(0) would be -Infinity, so full volume uses 0 instead
            double currentVolLog = currentVolPersentage > 0 ? Math.log(currentVolPersentage) : 0.0;
            float volume = (float) (1 - (currentVolLog / Math.log(maxVolPercentage)));
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void createSkipButton() {
        // A 3 s default applies when the asset gives no skip offset.
        this.skipOffsetSec = 3;

        if (!TextUtils.isEmpty(this.videoAsset.getSkipOffset())) {
            // CollectTimestamp converts the asset's offset string into whole seconds.
            this.skipOffsetSec = CollectTimestamp.toSeconds(this.videoAsset.getSkipOffset());
        }

        if (this.skipButton == null) {
            this.skipButton = new ImageView(this.context);
            this.skipButton.setAdjustViewBounds(true);
            this.skipButton.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Placed at the video's bottom edge, just before the click overlay, and visible from
            // the start so the countdown can be drawn into it.
            params.addRule(ALIGN_BOTTOM, this.videoView.getId());
            params.addRule(START_OF, this.clickOverlay.getId());
            this.skipButton.setLayoutParams(params);

            this.skipButton.setVisibility(View.VISIBLE);
            this.addView(this.skipButton, params);
        }
    }

    /**
     * Created hidden. It is shown by the skip countdown (getFullscreen() 1), the companion ad, errors
     * or a failed build.
     */
    private void createCloseButton() {
        if (this.closeButton == null) {
            this.closeButton = new ImageView(this.context);

            this.closeButton.setOnClickListener(v -> {
                stopVideo();
                // CLOSE_LINEAR is sent only for a close before completion. Event 1003 is always
                // reported.
                if (!this.completed) {
                    sendTracker(VideoAdAsset.TrackingEvent.CLOSE_LINEAR.toString(), "");
                }
                this.listener.handleSingleEvent(1003, 0, 0, null);
                stop();
                if (adConfig.getFullscreen() == 1){
                    ((Activity) this.context).finish();
                }
            });
            this.closeButton.setImageBitmap(BitmapAssets.closeBitmap());
            this.closeButton.setAdjustViewBounds(true);
            this.closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
            // 45 dp converted to pixels for the current display density.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, this.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);

            // With getFullscreen() 0 it sits at the video's top-right inside this view. Otherwise it
            // goes to the parent's top-right, which needs a RelativeLayout parent.
            if (adConfig.getFullscreen() == 0) {
                params.addRule(ALIGN_TOP, this.videoView.getId());
                params.addRule(ALIGN_RIGHT, this.videoView.getId());
                this.closeButton.setLayoutParams(params);

                this.closeButton.setVisibility(View.GONE);
                this.addView(this.closeButton, params);
            } else {
                params.addRule(ALIGN_PARENT_TOP);
                params.addRule(ALIGN_PARENT_RIGHT);
                this.closeButton.setLayoutParams(params);
                this.closeButton.setVisibility(View.GONE);
                ((RelativeLayout) this.getParent()).addView(this.closeButton, params);
            }
        }
    }

    /**
     * The argument is replaced, not extended. The result is "&" plus the configured click URL, or
     * an empty builder when that URL is empty.
     */
    private StringBuilder buildExtraQuery(StringBuilder extraQuery) {
        extraQuery = new StringBuilder();

        if (!TextUtils.isEmpty(adConfig.getClickUrl())) {
            extraQuery.append("&").append(adConfig.getClickUrl());
        }

        return extraQuery;
    }
}
