/*
 * Plays a video ad asset, or each asset of a pod in turn, in a full-size VideoView with a control
 * overlay and a centred spinner, and reports playback through VAST tracking URLs and numeric
 * listener events. handleCommand feeds it: command 3 gives the ad info and asset, 1 the listener,
 * and 5 builds the views, which starts loadVideo. After that the MediaPlayer callbacks onPrepared,
 * onInfo, onCompletion and onError drive playback. A ProgressTracker shared with
 * VideoStartStallWatcher holds the start deadline, progress baseline and pause time, while
 * VideoProgressUpdater is posted on the main looper during playback. playbackState only moves
 * forward through transitionTo until resetPlaybackState, and release tears everything down,
 * including the listener.
 */
package com.mitetix.admixerssp.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.AXAdInfo;
import com.mitetix.admixerssp.common.core.AdDisplayType;
import com.mitetix.admixerssp.common.core.VideoProgressUpdater;
import com.mitetix.admixerssp.common.core.VideoStartStallWatcher;
import com.mitetix.admixerssp.common.error.ErrorCode;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AdVideoView extends RelativeLayout
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        VideoEventListener {
    private static final String TAG = "AXAdVideoView";

    /**
     * Transient focus that allows ducking, so other audio may keep playing at a lower volume
     * instead of stopping.
     */
    private static final int AUDIO_FOCUS_GAIN = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
    /**
     * Used only by the pre-Android O focus request, which takes a stream type rather than audio
     * attributes.
     */
    private static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;

    /**
     * Supplies the start and stall timeouts and the ad unit id in logs; when null, both timeouts
     * fall back to 12000 ms.
     */
    public AXAdInfo adInfo;

    public VideoView videoView;
    public FrameLayout videoContainer;

    /**
     * Only stored by the setter here; release stops its request and drops it.
     */
    public VastAdLoader adLoader;

    public VideoControlsView controlLayout;

    /**
     * Derived from adInfo in command 3; its default type decides whether taps toggle the controls
     * and how onCloseClicked gates closing.
     */
    public AdDisplayType adPolicy;

    public VideoAdAsset videoAsset;
    public ProgressBar progressBar;

    public EventListener listener;

    /**
     * When non-null, completion, errors and skips advance through it in order and load the next
     * asset instead of ending the ad.
     */
    public ArrayList<VideoAdAsset> adPod;
    /**
     * Zero-based index into adPod; the controls show it one-based, e.g. index 1 of 3 is shown as
     * segment 2 of 3.
     */
    public int podIndex = 0;

    /**
     * Captured in onPrepared so onMuteClicked can change the volume; null before the first prepare
     * and after release.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Set by onCompletion; onCloseClicked treats closing with this false as a skip.
     */
    public boolean completed = false;

    /**
     * Guards only the viewable impression URL, once per asset until resetPlaybackState.
     */
    public boolean impressionSent;
    /**
     * Ordered playback state used by transitionTo; it starts at 1 and only moves forward, so each
     * state's trackers go out at most once per asset.
     */
    public int playbackState = 1;

    /**
     * Click tracking URLs go out once per asset, however often the click-through is tapped.
     */
    public boolean clickTrackingSent;

    /**
     * Applied to the control overlay in buildViews, so these must be set before the views are
     * built.
     */
    public int paddingLeft, paddingTop, paddingRight, paddingBottom;

    /**
     * Runs the VideoProgressUpdater task; cancelProgressTask removes it from this handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public VideoProgressUpdater progressTask;

    /**
     * Runs the VideoStartStallWatcher task, which is posted and removed separately from the
     * progress task.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Computed in onPrepared; a value above 0 is how resumePlayback and onAttachedToWindow tell
     * that the video has been prepared.
     */
    public int durationSec = 0;
    /**
     * Quartile marks in whole seconds, e.g. a 30 s video gives 7, 15 and 22.
     */
    public int firstQuartileSec;
    public int midpointSec;
    public int thirdQuartileSec;

    /**
     * At most one is pending; every place that posts a new one first removes the old one.
     */
    public VideoStartStallWatcher stallCheckTask;

    // Tracker state: 1 = completed, 2 = waiting for start, 3 = playing, 4 = stopped
    public ProgressTracker playbackTracker;

    /**
     * Any of these four flags being true makes resumeTracking return without restarting the
     * watcher.
     */
    public boolean suspended;
    public boolean buffering;
    public boolean detached;
    /**
     * Set on the first playback error and cleared by loadVideo, so only one error per load is
     * reported and a late onPrepared is ignored.
     */
    public boolean failed;

    /**
     * Held only while focus is requested; abandonAudioFocus clears all three, so a null
     * audioManager means no focus is held.
     */
    public AudioManager audioManager;
    public AudioFocusRequest audioFocusRequest;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * The ad info's playback timeout serves as the time allowed for the video to start, e.g. 12000
     * ms when no ad info is set.
     */
    public final long getVideoStartTimeoutMs() {
        return adInfo != null ? adInfo.getVideoPlaybackTimeoutMs() : 12000L;
    }

    public final long getVideoStallTimeoutMs() {
        return adInfo != null ? adInfo.getVideoStallTimeoutMs() : 12000L;
    }

    /**
     * Records whether the player should be advancing. While the tracker is in the playing state it
     * also moves the progress baseline to now and the current position, so the time spent paused
     * is not measured as lack of progress.
     */
    private void setPlaybackExpected(boolean expected) {
        final ProgressTracker tracker = playbackTracker;
        final VideoView player = videoView;
        if (tracker == null || player == null) return;
        long now = SystemClock.elapsedRealtime();
        int positionMs = player.getCurrentPosition();
        tracker.playbackExpected = expected;
        if (tracker.state == 3) {
            tracker.lastProgressAtMs = now;
            tracker.lastPositionMs = Math.max(0, positionMs);
        }
    }

    /**
     * Truncates to whole seconds, e.g. 7999 ms gives 7.
     */
    private int getCurrentPositionSec() {
        return videoView != null ? videoView.getCurrentPosition() / 1000 : 0;
    }

    public AdVideoView(Context context) {
        super(context);
        // Black shows around the video wherever its aspect ratio leaves the view uncovered.
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Builds the view tree once (a non-null videoView means it is already built) and then starts
     * loading. adInfo and videoAsset must already be set through command 3, because the controls
     * bind to them and loadVideo reports 401 without an asset. Children are added as video
     * container, controls, spinner, so each later one draws above the earlier ones.
     */
    public final void buildViews() {
        if (videoView != null) return;

        Context ctx = getContext();
        // Views are created with the Activity found from the context when there is one, otherwise
        // with the context as given.
        Activity act = CommonUtils.findActivity(ctx);
        if (act != null) ctx = act;

        videoContainer = new FrameLayout(ctx);
        // Taps anywhere on the video area go to onControlTap.
        videoContainer.setOnClickListener(this::onControlTap);
        LayoutParams containerParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(videoContainer, containerParam);

        videoView = new VideoView(ctx);
        // This view receives all four player callbacks; release sets them back to null before
        // stopping playback.
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnInfoListener(this);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        videoParams.gravity = Gravity.CENTER;
        videoContainer.addView(videoView, videoParams);

        // A failure here is logged and playback goes on without controls; every later use of
        // controlLayout checks for null.
        try {
            controlLayout = new VideoControlsView(ctx);
            controlLayout.bind(adInfo, videoAsset, this);
            LayoutParams controlsParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(controlLayout, controlsParam);

            if (controlLayout != null) {
                // With clipping off, the controls may draw into the padding area as well as inside
                // it.
                controlLayout.setClipToPadding(false);
                controlLayout.setPadding(
                        paddingLeft,
                        paddingTop,
                        paddingRight,
                        paddingBottom
                );
            }

            // The segment label is shown only for pods of two or more assets.
            if (adPod != null && adPod.size() > 1) {
                controlLayout.setSegmentPosition(podIndex + 1, adPod.size());
            }
        } catch (Exception e) {
            AdMixerLog.e(TAG, "controlLayout init failed: " + e.getMessage());
        }

        try {
            progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleLarge);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A white spinner stays visible against the black background.
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
            }
            LayoutParams progressParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            progressParam.addRule(CENTER_IN_PARENT);
            addView(progressBar, progressParam);

            // 10 dp is converted to pixels for the screen density; the elevation lifts the spinner
            // above the other children.
            progressBar.setElevation((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10,
                    getResources().getDisplayMetrics()));
        } catch (Exception e) {
            AdMixerLog.e(TAG, "progressBar init failed: " + e.getMessage());
        }

        requestLayout();
        invalidate();

        loadVideo();
    }

    /**
     * Starts loading the current asset's first media file and re-arms the start tracking. Success
     * continues in onPrepared; failure goes through handlePlaybackError, which may advance the pod
     * and call this method again.
     */
    public final void loadVideo() {
        // Cleared first, so an item that cannot load reports its own failure after a failed one.
        failed = false;

        // A missing or empty media file list is reported as VAST error 401.
        if (videoAsset == null || videoAsset.getMediaFileList() == null || videoAsset.getMediaFileList().isEmpty()) {
            handlePlaybackError(401, "VAST MediaFile is empty");
            return;
        }

        if (videoView == null) {
            handlePlaybackError(405, "VideoView is unavailable");
            return;
        }

        buffering = false;
        // The tracker is created once with both timeouts and reused for every later asset of the
        // pod.
        if (playbackTracker == null) playbackTracker = new ProgressTracker(getVideoStartTimeoutMs(), getVideoStallTimeoutMs());
        final ProgressTracker tracker = playbackTracker;
        long now = SystemClock.elapsedRealtime();
        // Waiting for start: with now at 1000 ms and a 12000 ms start timeout, the deadline is
        // 13000 ms.
        tracker.state = 2;
        tracker.startDeadlineMs = now + tracker.startTimeoutMs;
        tracker.lastProgressAtMs = now;
        // If tracking is paused (pausedAtMs of 0 or more), the pause is restarted at now, so only
        // pause time after this load extends the new deadline.
        if (tracker.pausedAtMs >= 0L) tracker.pausedAtMs = now;
        tracker.lastPositionMs = 0;
        tracker.playbackExpected = false;
        // Any watcher from a previous load is removed before a new one is posted 500 ms later.
        if (stallCheckTask != null) {
            handler.removeCallbacks(stallCheckTask);
            stallCheckTask = null;
        }
        if (!suspended && !buffering && !detached && playbackTracker != null) {
            stallCheckTask = new VideoStartStallWatcher(this);
            handler.postDelayed(stallCheckTask, 500);
        }

        // Only the first media file of the list is ever played.
        String videoUrl = videoAsset.getMediaFileList().get(0);

        try {
            // Preparation runs asynchronously and ends in onPrepared or onError; the spinner stays
            // visible until then.
            videoView.setVideoPath(videoUrl);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        } catch (RuntimeException e) {
            handlePlaybackError(405, "Unable to start video: " + e.getMessage());
        }
    }

    /**
     * Computes the rectangle the video occupies when it is scaled to fit this view without
     * cropping, and places the controls on it. For a 1080x1920 view and 1920x1080 media the media
     * ratio is the wider one, so w = 1080, h = (int)(1080 / 1.7778) = 607, top = (1920 - 607) / 2
     * = 656. The VideoView's own layout is not changed here.
     */
    public final void fitVideoToRatio(int mediaW, int mediaH) {
        // Returns on zero sizes, such as before the player reports dimensions or before this view
        // is laid out.
        if (mediaW <= 0 || mediaH <= 0) return;
        int vw = getWidth(), vh = getHeight();
        if (vw <= 0 || vh <= 0) return;

        float vRatio = (float) vw / vh;
        float mRatio = (float) mediaW / mediaH;

        int w, h;
        if (mRatio > vRatio) {
            w = vw;
            h = (int) (vw / mRatio);
        } else {
            h = vh;
            w = (int) (vh * mRatio);
        }

        int left = (vw - w) / 2;
        int top = (vh - h) / 2;

        Rect videoBounds = new Rect(left, top, left + w, top + h);

        if (controlLayout != null) {
            // Positioning is posted to run later on the controls' queue, and controlLayout is
            // checked again because release may have cleared it in the meantime.
            controlLayout.post(() -> {
                if (controlLayout != null)
                    controlLayout.positionControls(videoBounds);
            });
        }
    }

    /**
     * Sends the viewable impression URL once per asset, only while the view is shown and at least
     * part of it is on screen. A hidden or off-screen view returns before the flag is set, so a
     * later call can still send it.
     */
    public final void checkViewableImpression() {
        if (impressionSent || videoAsset == null) return;

        String url = videoAsset.getViewableImpressionUrl();
        if (url == null || url.isEmpty()) return;

        if (!isShown() || !getGlobalVisibleRect(new Rect())) return;

        impressionSent = true;
        fireUrl(url);
    }

    /**
     * Prepares the per-asset counters for the next pod item; podIndex, the tracker and the views
     * are left as they are.
     */
    public final void resetPlaybackState() {
        playbackState = 1;
        impressionSent = false;
        clickTrackingSent = false;
        durationSec = 0;
        firstQuartileSec = 0;
        midpointSec = 0;
        thirdQuartileSec = 0;
        completed = false;
    }

    /**
     * Stamps the pause time only if none is recorded and tracking has not stopped, so when
     * buffering and a suspension overlap the earlier time is kept. Removing the watcher keeps it
     * from running during the pause.
     */
    public final void pauseTracking() {
        final ProgressTracker tracker = playbackTracker;
        if (tracker != null) {
            long now = SystemClock.elapsedRealtime();
            if (tracker.state != 4 && tracker.pausedAtMs < 0L) tracker.pausedAtMs = now;
        }
        if (stallCheckTask != null) {
            handler.removeCallbacks(stallCheckTask);
            stallCheckTask = null;
        }
    }

    /**
     * Ends a pause recorded by pauseTracking and posts a new watcher, but only when the view is
     * not suspended, buffering, detached or failed. For example, when buffering ends while the
     * host is suspended, nothing restarts until resumePlayback.
     */
    public final void resumeTracking() {
        if (suspended || buffering || detached || failed) return;

        final ProgressTracker tracker = playbackTracker;
        final VideoView player = videoView;
        if (tracker == null || player == null) return;

        long now = SystemClock.elapsedRealtime();
        int positionMs = player.getCurrentPosition();
        if (tracker.pausedAtMs >= 0L && tracker.state != 4) {
            // Example: with a start deadline of 13000 ms, paused at 5000 ms and resumed at 8000
            // ms, the deadline moves to 16000 ms.
            long pausedFor = Math.max(0L, now - tracker.pausedAtMs);
            if (tracker.state == 2) {
                // the start deadline does not run while paused
                tracker.startDeadlineMs += pausedFor;
            } else if (tracker.state == 3) {
                // A playing video gets a fresh progress baseline instead, so the pause is not
                // measured as a stall.
                tracker.lastProgressAtMs = now;
                tracker.lastPositionMs = Math.max(0, positionMs);
            }
            // -1 marks the tracker as not paused.
            tracker.pausedAtMs = -1L;
        }
        if (stallCheckTask != null) {
            handler.removeCallbacks(stallCheckTask);
            stallCheckTask = null;
        }
        if (!suspended && !buffering && !detached && playbackTracker != null) {
            stallCheckTask = new VideoStartStallWatcher(this);
            handler.postDelayed(stallCheckTask, 500);
        }
    }

    /**
     * Handles the first failure of the current load: stops the timers, marks the tracker stopped,
     * drops audio focus, hides the spinner and pauses the player. It then sends the asset's error
     * URLs with the VAST code, and either moves to the next pod item or reports event 1 to the
     * listener. Repeated calls return at once until loadVideo clears the failed flag.
     */
    public final void handlePlaybackError(int errorCode, String detail) {
        if (failed) return;
        failed = true;

        cancelProgressTask();

        if (stallCheckTask != null) {
            handler.removeCallbacks(stallCheckTask);
            stallCheckTask = null;
        }

        final ProgressTracker tracker = playbackTracker;
        if (tracker != null) {
            tracker.state = 4;
            tracker.pausedAtMs = -1L;
            tracker.playbackExpected = false;
        }

        abandonAudioFocus();

        if (progressBar != null) progressBar.setVisibility(GONE);

        if (videoView != null) {
            try {
                videoView.pause();
            } catch (RuntimeException ignored) {
            }
        }

        if (videoAsset != null && videoAsset.getError() != null) {
            for (String errorUrl : videoAsset.getError()) {
                String built = errorUrl;
                if (built != null) {
                    String code = String.valueOf(errorCode);
                    // Both macro forms are replaced, e.g. "...?e=[ERRORCODE]" with code 405
                    // becomes "...?e=405".
                    built = built.replace("[ERRORCODE]", code);
                    built = built.replace("%%ERRORCODE%%", code);
                }
                if (built != null && !built.isEmpty()) fireUrl(built);
            }
        }

        AdMixerLog.e("AXAdVideoView: playback failure (VAST " + errorCode + "): " + detail);

        // With a pod of 3, failures at index 0 or 1 move on to the next asset; a failure at index
        // 2, or an empty pod, falls through to the listener.
        if (adPod != null && podIndex < adPod.size() - 1) {
            podIndex++;
            videoAsset = adPod.get(podIndex);
            resetPlaybackState();
            if (controlLayout != null) {
                controlLayout.reset(videoAsset);
                controlLayout.setSegmentPosition(podIndex + 1, adPod.size());
            }
            // loadVideo clears the failed flag and moves the tracker from stopped back to waiting
            // for start.
            loadVideo();
            return;
        }

        if (listener != null)
            listener.handleSingleEvent(1, ErrorCode.ADAPTER_ERROR.getCode(), errorCode, detail);
    }

    /**
     * A null progressTask means no update is scheduled; resumePlayback and onAttachedToWindow
     * check this before starting one.
     */
    public final void cancelProgressTask() {
        if (progressTask != null) {
            mainHandler.removeCallbacks(progressTask);
            progressTask = null;
        }
    }

    /**
     * Sends the URLs for a named tracking event. The asset's event map is used first; only when it
     * has no URLs for the event do the dedicated start, quartile and complete lists serve as a
     * fallback. Skip has no fallback list, and pause, resume, mute and unmute are sent only from
     * the map.
     */
    public final void trackEvent(String eventType) {
        if (videoAsset == null) return;

        HashMap<String, ArrayList<String>> eventMap = videoAsset.getTrackingEventList();
        ArrayList<String> urls = (eventMap != null) ? eventMap.get(eventType) : null;

        if (urls != null && !urls.isEmpty()) {
            AdMixerLog.d(TAG, "sendVastTracker: sending [" + eventType + "] " + urls.size() + " urls");
            fireUrls(urls);
            return;
        }

        ArrayList<String> legacy = null;
        if (VideoAdAsset.TrackingEvent.START.toString().equals(eventType))
            legacy = videoAsset.getVideoStartCallBack();
        else if (VideoAdAsset.TrackingEvent.FIRST_QUARTILE.toString().equals(eventType))
            legacy = videoAsset.getVideoFirstQuartileCallback();
        else if (VideoAdAsset.TrackingEvent.MID_POINT.toString().equals(eventType))
            legacy = videoAsset.getVideoMidpointCallback();
        else if (VideoAdAsset.TrackingEvent.THIRD_QUARTILE.toString().equals(eventType))
            legacy = videoAsset.getVideoThirdQuartileCallback();
        else if (VideoAdAsset.TrackingEvent.COMPLETE.toString().equals(eventType))
            legacy = videoAsset.getVideoCompleteCallback();
        else if (VideoAdAsset.TrackingEvent.SKIP.toString().equals(eventType))
            legacy = null;

        if (legacy != null && !legacy.isEmpty()) {
            AdMixerLog.d(TAG, "sendVastTracker: sending legacy [" + eventType + "] " + legacy.size() + " urls");
            fireUrls(legacy);
        }
    }

    /**
     * Null and empty entries are skipped, so one bad entry does not stop the others.
     */
    public final void fireUrls(ArrayList<String> urls) {
        if (urls == null || urls.isEmpty()) return;
        for (String url : urls) {
            if (url != null && !url.isEmpty()) {
                fireUrl(url);
            }
        }
    }

    /**
     * Sends one tracking request through HttpRequestCommand with the application context; any
     * exception is dropped so that tracking never interrupts playback.
     */
    public final void fireUrl(String url) {
        try {
            HttpRequestCommand request = new HttpRequestCommand(
                    getContext().getApplicationContext(),
                    null
            );
            request.setUrl(url);
            request.setRequestMode(1);
            request.execute();
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops any focus already held so that only one registration exists, then requests focus
     * again. From Android O the request carries media and movie audio attributes and the focus
     * listener; before that, the listener and music stream are passed directly. The result of the
     * request is not checked.
     */
    public final void requestAudioFocus() {
        abandonAudioFocus();

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;

        audioFocusListener = this::handleAudioFocusChange;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AUDIO_FOCUS_GAIN)
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build())
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(
                    audioFocusListener,
                    AUDIO_STREAM,
                    AUDIO_FOCUS_GAIN
            );
        }
    }

    /**
     * Gives up focus the same way it was requested, then clears the manager and listener, so a
     * second call does nothing.
     */
    public final void abandonAudioFocus() {
        if (audioManager == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        } else if (audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        audioFocusListener = null;
        audioManager = null;
    }

    /**
     * Removes this view's parent container from its own parent, not just this view. It is posted
     * so it runs after the current callback, and any exception is dropped.
     */
    public final void removeFromParent() {
        post(() -> {
            try {
                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup pg = (ViewGroup) parent;
                    if (pg.getParent() instanceof ViewGroup) {
                        ViewGroup grandParent = (ViewGroup) pg.getParent();
                        grandParent.removeView(pg);
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Restarts a paused player when focus comes back and pauses it on a full or transient loss,
     * keeping the progress task and the play/pause image in step. Other focus changes, such as a
     * loss where ducking is allowed, leave playback as it is.
     */
    public final void handleAudioFocusChange(int focusChange) {
        if (videoView == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (!videoView.isPlaying()) {
                    videoView.start();
                    setPlaybackExpected(true);
                    cancelProgressTask();
                    progressTask = new VideoProgressUpdater(this);
                    mainHandler.postDelayed(progressTask, 1000);
                    if (controlLayout != null) {
                        controlLayout.playing = true;
                        controlLayout.updatePlayPauseImage();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                setPlaybackExpected(false);
                if (videoView.isPlaying()) {
                    videoView.pause();
                    cancelProgressTask();
                    if (controlLayout != null) {
                        controlLayout.playing = false;
                        controlLayout.updatePlayPauseImage();
                    }
                }
                break;
        }
    }

    /**
     * Only non-default display types toggle the controls on a tap; for the default type taps are
     * ignored.
     */
    public final void onControlTap(View v) {
        if (adPolicy == null || adPolicy.isDefaultType() || controlLayout == null)
            return;

        controlLayout.toggleControlsVisibility();
    }

    public void setAdLoader(VastAdLoader loader) {
        this.adLoader = loader;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Dispatches numeric commands: 1 sets the listener, 3 takes the ad info and asset, 4 releases
     * everything, and 5 builds the views and returns true. Other commands return null.
     */
    public final Object handleCommand(int command, Object data, Object extra) {
        switch (command) {
            // Command 3 must arrive before command 5, because buildViews binds the controls to
            // this ad info and asset.
            case 3:
                this.adInfo = (AXAdInfo) data;
                this.videoAsset = (VideoAdAsset) extra;
                this.adPolicy = AdDisplayType.forAdInfo(adInfo);
                break;

            case 1:
                this.setListener((EventListener) data);
                break;

            case 4:
                this.release();
                break;

            case 5:
                buildViews();
                // Only the build command returns a value.
                return true;
        }

        return null;
    }

    /**
     * Runs when the player has a video ready. It works out the duration and quartiles, fits the
     * controls to the video, takes audio focus, applies the mute state and starts playback. On the
     * first prepare of an asset it also sends the impression, and it schedules the progress
     * updates.
     */
    @Override
    public final void onPrepared(MediaPlayer mp) {
        // A prepare that arrives after a failure is stopped and ignored.
        if (failed) {
            try {
                mp.stop();
            } catch (Exception ignored) {
            }
            return;
        }

        mediaPlayer = mp;

        if (progressBar != null) progressBar.setVisibility(View.GONE);

        int durationMs = mp.getDuration();
        // A VAST duration in H:M:S form replaces the player's value when it gives more than 0 s,
        // e.g. "00:00:30.500" gives 0 + 0 + 30 = 30 s and so 30000 ms. Any other form, or a parse
        // error, keeps the player's duration.
        if (videoAsset != null && videoAsset.getDuration() != null) {
            String d = videoAsset.getDuration();
            int secs = 0;
            if (d != null && d.contains(":")) {
                try {
                    String[] parts = d.split(":");
                    if (parts.length == 3) {
                        secs = Integer.parseInt(parts[0].trim()) * 3600
                                + Integer.parseInt(parts[1].trim()) * 60
                                + (int) Float.parseFloat(parts[2].trim());
                    }
                } catch (Exception ignored) {
                }
            }
            if (secs * 1000 > 0) durationMs = secs * 1000;
        }

        durationSec = durationMs / 1000;
        completed = false;

        fitVideoToRatio(mp.getVideoWidth(), mp.getVideoHeight());
        // Integer division, e.g. durationSec 30 gives 7, 15 and 22.
        firstQuartileSec = durationSec / 4;
        midpointSec = durationSec / 2;
        thirdQuartileSec = (durationSec * 3) / 4;

        requestAudioFocus();

        if (controlLayout != null) {
            // The mute state chosen on the controls before preparing is applied here, since
            // onMuteClicked can only set a volume once mediaPlayer is known.
            float vol = controlLayout.muted ? 0.0f : 1.0f;
            try {
                mp.setVolume(vol, vol);
            } catch (Exception ignored) {
            }
        }

        final ProgressTracker tracker = playbackTracker;
        if (tracker != null) {
            long now = SystemClock.elapsedRealtime();
            int positionMs = videoView.getCurrentPosition();
            // A stopped tracker is left stopped; otherwise it enters the playing state with a
            // fresh baseline.
            if (tracker.state != 4) {
                tracker.state = 3;
                tracker.lastProgressAtMs = now;
                tracker.lastPositionMs = Math.max(0, positionMs);
                tracker.playbackExpected = true;
            }
        }

        try {
            videoView.start();
            setPlaybackExpected(true);
        } catch (RuntimeException e) {
            // A start failure is reported as VAST 405 and skips the remaining start steps.
            handlePlaybackError(405, "Video start failed: " + e.getMessage());
            return;
        }

        if (controlLayout != null) {
            controlLayout.playing = true;
            controlLayout.updatePlayPauseImage();
        }

        // The impression goes out once per asset: playbackState is put back to 1 only when a new
        // asset is loaded, not when the same one is prepared again.
        if (IndexUtil.zeroBased(playbackState) < 2) {
            // Advances the playback state to 3, then sends the impression URLs and event 1004.
            transitionTo(3);
            fireUrls(videoAsset.getImpression());
            if (listener != null)
                listener.handleSingleEvent(1004, 0, 0, null);
        }

        checkViewableImpression();

        if (controlLayout != null)
            controlLayout.onPlaybackStarted(durationMs);

        // The first progress update runs one second after start.
        cancelProgressTask();
        progressTask = new VideoProgressUpdater(this);
        mainHandler.postDelayed(progressTask, 1000);
    }

    /**
     * Marks the asset completed, stops the timers and focus, moves the tracker to completed and
     * sends the complete trackers. It then either loads the next pod item or reports event 1006
     * once the pod, or the single asset, is finished.
     */
    @Override
    public final void onCompletion(MediaPlayer mp) {
        completed = true;
        cancelProgressTask();

        if (stallCheckTask != null) {
            handler.removeCallbacks(stallCheckTask);
            stallCheckTask = null;
        }

        final ProgressTracker tracker = playbackTracker;
        if (tracker != null) {
            tracker.state = 1;
            tracker.pausedAtMs = -1L;
            tracker.playbackExpected = false;
        }

        abandonAudioFocus();

        AdMixerLog.d(TAG, "onCompletion: sending complete trackers");
        transitionTo(8);

        // The listener is read into a local before the pod step, and that local is what receives
        // the final event.
        EventListener listener = this.listener;

        if (controlLayout != null)
            controlLayout.onPlaybackEnded();

        if (adPod != null && podIndex < adPod.size() - 1) {
            podIndex++;
            videoAsset = adPod.get(podIndex);
            resetPlaybackState();
            if (controlLayout != null) {
                controlLayout.reset(videoAsset);
                controlLayout.setSegmentPosition(podIndex + 1, adPod.size());
            }
            // Focus is requested again because it was given up above; the next asset resets
            // completed through resetPlaybackState.
            requestAudioFocus();
            loadVideo();
            return;
        }

        if (listener != null)
            listener.handleSingleEvent(1006, 0, 0, null);
    }

    /**
     * Every player error is reported as VAST 405 with what and extra in the detail. Returning true
     * marks the error handled, so the player does not go on to call onCompletion.
     */
    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        handlePlaybackError(
                405,
                "Video error what=" + what + ", extra=" + extra);
        return true;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering pauses tracking and shows the spinner; the end of buffering, or the first
        // rendered frame, resumes tracking and hides it.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            buffering = true;
            pauseTracking();
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            buffering = false;
            resumeTracking();
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * The resume tracker is sent on every tap, not gated by the playback state.
     */
    @Override
    public final void onPlayClicked() {
        if (videoView != null) {
            videoView.start();
            setPlaybackExpected(true);
            cancelProgressTask();
            progressTask = new VideoProgressUpdater(this);
            mainHandler.postDelayed(progressTask, 1000);
        }
        if (controlLayout != null) {
            controlLayout.playing = true;
            controlLayout.updatePlayPauseImage();
        }
        trackEvent(VideoAdAsset.TrackingEvent.RESUME.toString());
    }

    @Override
    public final void onPauseClicked() {
        if (videoView != null) {
            videoView.pause();
            setPlaybackExpected(false);
            cancelProgressTask();
        }
        if (controlLayout != null) {
            controlLayout.playing = false;
            controlLayout.updatePlayPauseImage();
        }
        trackEvent(VideoAdAsset.TrackingEvent.PAUSE.toString());
    }

    @Override
    public final void onMuteClicked(boolean muted) {
        if (mediaPlayer != null) {
            float vol = muted ? 0.0f : 1.0f;
            try {
                mediaPlayer.setVolume(vol, vol);
            } catch (Exception e) {
                AdMixerLog.w(TAG, "setVolume failed: " + e.getMessage());
            }
        }
        trackEvent(muted ? VideoAdAsset.TrackingEvent.MUTE.toString() : VideoAdAsset.TrackingEvent.UN_MUTE.toString());
    }

    @Override
    public final void onSkipClicked() {
        transitionTo(9);

        if (adPod != null && podIndex < adPod.size() - 1) {
            AdMixerLog.d(TAG, "Skip clicked: moving to next ad in pod (" + (podIndex + 2) + "/" + adPod.size() + ")");
            podIndex++;
            videoAsset = adPod.get(podIndex);
            resetPlaybackState();
            if (controlLayout != null) {
                controlLayout.reset(videoAsset);
                controlLayout.setSegmentPosition(podIndex + 1, adPod.size());
            }
            loadVideo();
            return;
        }

        // On the last asset the skip ends the ad; transitionTo(9) in onCloseClicked is then
        // ignored because the state is already 9.
        onCloseClicked();
    }

    @Override
    public final void onCloseClicked() {
        int posSec = videoView != null ? videoView.getCurrentPosition() / 1000 : 0;
        int skipSec = controlLayout != null ? controlLayout.getEffectiveSkipOffset() : 0;

        if (adPolicy != null) {
            boolean ok = completed;

            if (adPolicy.isDefaultType()) {
                ok = skipSec >= 0 && posSec >= skipSec;
            } else if (adPolicy.adType != 3) {
                if (!completed)
                    ok = skipSec >= 0 && posSec >= skipSec;
            }

            if (!ok) {
                AdMixerLog.d(TAG, "Close blocked by policy");
                return;
            }
        }

        // Listener and fullscreen flag are read before release, because release sets both listener
        // and adPolicy to null.
        EventListener listener = this.listener;
        boolean isFullscreen = adPolicy != null && adPolicy.isDefaultType();

        // Closing before the video completed counts as a skip: the skip trackers (once, through
        // the state) and event 1007 come before the close.
        boolean skipped = !completed;
        if (skipped) transitionTo(9);

        release();

        if (skipped && listener != null)
            listener.handleSingleEvent(1007, 0, 0, null);
        if (listener != null)
            listener.handleSingleEvent(1003, 0, 0, null);

        // The default type removes its parent container; otherwise the host Activity is finished
        // unless it is already finishing, in which case the container is removed.
        if (isFullscreen)
            removeFromParent();
        else {
            Activity act = CommonUtils.findActivity(getContext());
            if (act != null && !act.isFinishing()) act.finish();
            else removeFromParent();
        }
    }

    /**
     * Opens the first click-through URL and sends event 1005 only when it opened. Click tracking
     * is sent once per asset whether or not the URL opened.
     */
    @Override
    public final void onClickThroughClicked() {
        if (videoAsset == null) return;

        boolean opened = false;
        ArrayList<String> clickThroughs = videoAsset.getClickThrough();
        if (clickThroughs != null && !clickThroughs.isEmpty()) {
            opened = UrlOpener.openUrl(getContext(), clickThroughs.get(0));
            if (opened && listener != null) {
                listener.handleSingleEvent(1005, 0, 0, null);
            }
        }

        if (!clickTrackingSent) {
            clickTrackingSent = true;
            fireUrls(videoAsset.getClickTracking());
        }
    }

    /**
     * Counterpart of resumePlayback, for a host that goes to the background: the player is
     * suspended and tracking paused until resumePlayback.
     */
    public final void suspendPlayback() {
        // The flag is set first so that resumeTracking and onAttachedToWindow make no restarts
        // while suspended.
        suspended = true;
        cancelProgressTask();
        pauseTracking();
        abandonAudioFocus();
        if (videoView != null) videoView.suspend();
    }

    /**
     * Clears the suspension, resumes the player and tracking, and syncs the play image when the
     * player is running. A progress task starts only if none is scheduled and the video has been
     * prepared.
     */
    public final void resumePlayback() {
        suspended = false;

        if (videoView != null) videoView.resume();

        resumeTracking();
        if (videoView != null && videoView.isPlaying() && controlLayout != null) {
            controlLayout.playing = true;
            controlLayout.updatePlayPauseImage();
        }

        if (progressTask == null && durationSec > 0) {
            cancelProgressTask();
            progressTask = new VideoProgressUpdater(this);
            mainHandler.postDelayed(progressTask, 1000);
        }

        if (!failed && playbackTracker != null) resumeTracking();
    }

    /**
     * Stops timers, marks the tracker stopped, drops audio focus and unhooks the player callbacks
     * before stopping playback, so no callback reaches this view afterwards. It then clears the
     * references and flags and removes all children. adPod, podIndex and playbackState are left as
     * they are.
     */
    public final void release() {
        cancelProgressTask();

        if (stallCheckTask != null) {
            handler.removeCallbacks(stallCheckTask);
            stallCheckTask = null;
        }

        if (playbackTracker != null) {
            playbackTracker.state = 4;
            playbackTracker.pausedAtMs = -1L;
            playbackTracker.playbackExpected = false;
        }

        abandonAudioFocus();

        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            videoView.setOnErrorListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setOnInfoListener(null);
            videoView.stopPlayback();
            videoView = null;
        }

        if (adLoader != null) {
            adLoader.stopRequest();
            adLoader = null;
        }

        if (controlLayout != null) {
            controlLayout.setListener(null);
            controlLayout = null;
        }

        durationSec = 0;
        firstQuartileSec = 0;
        midpointSec = 0;
        thirdQuartileSec = 0;
        completed = false;
        listener = null;
        videoAsset = null;
        adInfo = null;
        adPolicy = null;
        mediaPlayer = null;
        progressBar = null;
        videoContainer = null;
        playbackTracker = null;
        suspended = false;
        buffering = false;
        detached = false;
        failed = false;

        removeAllViews();
    }

    /**
     * Marks the view detached so resumeTracking does nothing until it is attached again; progress,
     * tracking and audio focus all stop here.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelProgressTask();
        detached = true;
        pauseTracking();
        abandonAudioFocus();
    }

    /**
     * Tracking resumes on attach. The progress task restarts only when not suspended and the video
     * was prepared, and focus is taken again only if the player is already running.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        resumeTracking();

        if (!suspended && progressTask == null && durationSec > 0) {
            cancelProgressTask();
            progressTask = new VideoProgressUpdater(this);
            mainHandler.postDelayed(progressTask, 1000);
        }

        if (!suspended && videoView != null && videoView.isPlaying())
            requestAudioFocus();
    }

    @Override
    public final void bringToFront() {
        // The controls are raised too, so they stay above the video after this view comes forward.
        super.bringToFront();
        if (controlLayout != null)
            controlLayout.bringToFront();
    }

    /**
     * Moves playbackState forward and sends the matching tracker. Both the current and new states
     * pass through IndexUtil.zeroBased before being compared, and a new state that is not greater,
     * including an equal one, is logged and ignored. The state is stored before the tracker is
     * sent; states with no case in the switch change the state and send nothing.
     */
    public final void transitionTo(int newState) {
        if (IndexUtil.zeroBased(newState) <= IndexUtil.zeroBased(playbackState)) {
            AdMixerLog.d(TAG, "Playback transition ignored (backward): " +
                    AdPlayerState.getStateName(playbackState) + " → " + AdPlayerState.getStateName(newState));
            return;
        }

        AdMixerLog.d(TAG, "Playback: " + AdPlayerState.getStateName(playbackState) +
                " → " + AdPlayerState.getStateName(newState) +
                " [" + (adInfo != null ? adInfo.getAdUnitId() : "") + "]");

        playbackState = newState;

        String eventType = null;
        switch (IndexUtil.zeroBased(newState)) {
            case 2:
                eventType = VideoAdAsset.TrackingEvent.START.toString();
                break;
            case 4:
                eventType = VideoAdAsset.TrackingEvent.FIRST_QUARTILE.toString();
                break;
            case 5:
                eventType = VideoAdAsset.TrackingEvent.MID_POINT.toString();
                break;
            case 6:
                eventType = VideoAdAsset.TrackingEvent.THIRD_QUARTILE.toString();
                break;
            case 7:
                eventType = VideoAdAsset.TrackingEvent.COMPLETE.toString();
                break;
            case 8:
                eventType = VideoAdAsset.TrackingEvent.SKIP.toString();
                break;
        }

        if (eventType != null) trackEvent(eventType);
    }
}
