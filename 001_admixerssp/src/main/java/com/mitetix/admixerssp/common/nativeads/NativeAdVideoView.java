/*
 * Plays a VAST video ad inside a RelativeLayout and reports its progress to tracking URLs and to a
 * listener. The caller sets the asset (and ad info) first; attaching to a window then builds a
 * VideoView, a controls overlay and a spinner and starts loading the first media file. When the
 * player is prepared, it seeks to the stored position and starts from the seek callback. A
 * DelayedCommand tick chain then fires the quartile trackers and updates the controls each second.
 * Control clicks, completion and errors send trackers and forward events by reflection. Detaching
 * or destroy tears down every child and cancels the tick.
 */
package com.mitetix.admixerssp.common.nativeads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.common.core.AXAdInfo;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.common.videoads.VideoAdAsset;
import com.mitetix.admixerssp.support.CommandCallback;
import com.mitetix.admixerssp.support.DelayedCommand;
import com.mitetix.admixerssp.support.HttpRequestCommand;
import com.mitetix.admixerssp.support.UrlOpener;
import com.mitetix.admixerssp.support.VideoControlsView;
import com.mitetix.admixerssp.support.VideoEventListener;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Acts as the command callback for its own DelayedCommand ticks, as every MediaPlayer listener of
 * its VideoView, and as the event listener of its controls overlay, so all playback state lives in
 * the fields below.
 */
public class NativeAdVideoView
    extends RelativeLayout
    implements CommandCallback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, VideoEventListener {

  private static final int MAX_VOLUME = 100;
  private static final int CID_TRACKER = 1;
  private VideoAdAsset videoAdAsset;
  private boolean isMute = true;

  private boolean isClick = false;
  private boolean isComplete = false;

  /**
   * Tracker thresholds in whole seconds, set in onPrepared from the duration; for a 30 s video
   * they are 7, 15, 22 and 30.
   */
  private int firstQuartile;
  private int midpoint;
  private int thirdQuartile;
  private int complete;

  private boolean isSendStarted;
  private boolean isSendFirst;
  private boolean isSendMidPoint;
  private boolean isSendThird;
  private boolean isSendSkip;
  private boolean isSendImpressed;
  private boolean isClickTracking;

  private int skippOffSet;
  private int videoWidth;
  private int videoHeight;
  private int position;

  private VideoView videoView;
  private ProgressBar progressBar;
  /**
   * Only one tick chain should run at a time, so every place that schedules a new command cancels
   * or replaces this one first.
   */
  private DelayedCommand trackingCommand;
  /**
   * Kept from onPrepared so mute clicks can change the volume; it stays null until the player is
   * prepared and after stopVideo.
   */
  private MediaPlayer mediaPlayer;
  private VideoControlsView controlLayout;
  private boolean isDisplayed;
  private AXAdInfo adInfo;
  /**
   * Any object; it only receives events if it has a public responseAXEvent(Object, String,
   * Integer, Object) method.
   */
  private Object listener;

  public NativeAdVideoView(Context context) {
    super(context);
  }

  public NativeAdVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Looks up responseAXEvent by reflection on each call and passes this view, the event name, the
   * boxed code and the data. A missing method or any exception thrown by the call is logged, not
   * rethrown.
   */
  private void responseEvent(String type, int code, Object data) {
    if (listener == null)
      return;

    try {
      Method m = listener.getClass().getMethod("responseAXEvent", new Class[] {
          Object.class, String.class, Integer.class, Object.class
      });
      m.invoke(listener, this, type, code, data);
    } catch (Throwable e) {
      AdMixerLog.w(e);
    }
  }

  /**
   * Without an asset it reports onFailedToReceiveAd with code 1 and builds nothing. The video view
   * is added first so the controls and the spinner added after it sit above it.
   */
  private void createView() {
    if(videoAdAsset == null) {
      AdMixerLog.d("AdMixer NativeVideoAd Load Failed: VAST data null");
      responseEvent("onFailedToReceiveAd", 1, "VAST Error");
      return;
    }

    // Set before building so onAttachedToWindow does not call this again until a detach clears it.
    isDisplayed = true;
    setBackgroundColor(Color.BLACK);

    setVideoView();
    setupControlLayout();
    setupProgressBar();

    playVideo();
  }

  /**
   * Registers this view for prepared, completion, error and info callbacks; stopVideo unregisters
   * them again.
   */
  private void setVideoView() {
    if(videoView == null) {
      videoView = new VideoView(getContext());
      videoView.setId(View.generateViewId());
      videoView.setZOrderMediaOverlay(true);
      videoView.setKeepScreenOn(true);
      videoView.setOnPreparedListener(this);
      videoView.setOnCompletionListener(this);
      videoView.setOnErrorListener(this);
      videoView.setOnInfoListener(this);

      LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      params.addRule(CENTER_IN_PARENT);
      addView(videoView, params);
    }
  }

  private void setupControlLayout() {
    if(controlLayout == null) {
      controlLayout = new VideoControlsView(getContext());
      controlLayout.bind(adInfo, videoAdAsset, this);
      addView(controlLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
  }

  private void setupProgressBar() {
    if(progressBar == null) {
      // The spinner gets an elevation so it draws above the controls, and it stays hidden until
      // playVideo shows it.
      progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
      if (Build.VERSION.SDK_INT >= 21) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
      }
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.addRule(CENTER_IN_PARENT);
      addView(progressBar, params);
      progressBar.setElevation(DisplayUtil.PixelFromDP(getContext(), 10.0f));
      progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Only the first media file is used. An empty or null list leaves the spinner hidden and starts
   * nothing.
   */
  private void playVideo() {
    ArrayList<String> list;
    if (((list = videoAdAsset.getMediaFileList()) != null && !list.isEmpty())) {
      videoView.setVideoPath(list.get(0));
      if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Cancels the tick and detaches the player listeners before removing the views, so late
   * callbacks find null fields. Nulling the fields lets the setup methods build fresh views on the
   * next attach.
   */
  private void stopVideo() {
    if(trackingCommand != null) {
      trackingCommand.cancel();
      trackingCommand = null;
    }
    if(videoView != null) {
      videoView.stopPlayback();
      videoView.setOnPreparedListener(null);
      videoView.setOnCompletionListener(null);
      videoView.setOnErrorListener(null);
      videoView.setOnInfoListener(null);

      if(videoView.getParent() instanceof ViewGroup) {
        ((ViewGroup)videoView.getParent()).removeView(videoView);
      }
    }
    if(controlLayout != null) {
      controlLayout.setListener(null);
      removeView(controlLayout);
    }
    if(progressBar != null) {
      removeView(progressBar);
    }

    videoView = null;
    mediaPlayer = null;
    controlLayout = null;
    progressBar = null;
  }

  /**
   * Fits the video into this layout keeping its aspect ratio and centres it. Example: a 1080x1920
   * container and a 1920x1080 video give width 1080, height 607 (1080 / 1.778), and the rect (0,
   * 656, 1080, 1263). Only the controls are repositioned; it returns early until the video size
   * and the layout size are both positive.
   */
  private void calculateVideoRect(int videoWidth, int videoHeight) {
    if (videoWidth <= 0 || videoHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
      return;
    }
    float containerAspectRatio = (float) getWidth() / (float) getHeight();
    float videoAspectRatio = (float) videoWidth / (float) videoHeight;
    int newWidth;
    int newHeight;
    if (videoAspectRatio > containerAspectRatio) {
      // Video is wider than container, fit width
      newWidth = getWidth();
      newHeight = (int) (newWidth / videoAspectRatio);
    } else {
      // Video is taller than container, fit height
      newHeight = getHeight();
      newWidth = (int) (newHeight * videoAspectRatio);
    }
    int x = (getWidth() - newWidth) / 2;
    int y = (getHeight() - newHeight) / 2;
    Rect videoRect = new Rect(x, y, x + newWidth, y + newHeight);

    if(controlLayout != null) {
      controlLayout.positionControls(videoRect);
    }
  }

  /**
   * Three fixed keys map to their own VAST lists; any other event is looked up in the
   * tracking-event map. Each non-empty URL is sent as a separate HttpRequestCommand.
   */
  private void sendTracker(@NonNull String event, String macro) {
    ArrayList<String> urls = null;
    switch (event) {
      case "error":
        urls = videoAdAsset.getError();
        break;
      case "impression":
        urls = videoAdAsset.getImpression();
        break;
      case "clickTracking":
        urls = videoAdAsset.getClickTracking();
        break;
      default:
        if (videoAdAsset.getTrackingEventList() != null) {
          urls = videoAdAsset.getTrackingEventList().get(event);
        }
        break;
    }

    if (urls == null || urls.isEmpty()) {
      // If no URLs found in the VAST event list, check for old-style tracking URLs
      urls = checkLegacyUrls(event);
    }

    if (urls != null && !urls.isEmpty()) {
      AdMixerLog.d("NativeAdVideoView", "sendTracker: sending [" + event + "] " + urls.size() + " urls");
      for (String url : urls) {
        if (TextUtils.isEmpty(url)) {
          continue;
        }

        HttpRequestCommand requestCommand = new HttpRequestCommand(getContext(), null);
        requestCommand.setUrl(url);
        requestCommand.execute();
      }
    } else {
      AdMixerLog.w("NativeAdVideoView", "sendTracker: no urls for event [" + event + "]");
    }
  }

  /**
   * Only start, the three quartiles and complete have legacy callback lists; any other event
   * yields null.
   */
  private ArrayList<String> checkLegacyUrls(String event) {
    ArrayList<String> urls = null;
    if(VideoAdAsset.TrackingEvent.START.toString().equals(event)) {
      urls = videoAdAsset.getVideoStartCallBack();
    } else if(VideoAdAsset.TrackingEvent.FIRST_QUARTILE.toString().equals(event)) {
      urls = videoAdAsset.getVideoFirstQuartileCallback();
    } else if(VideoAdAsset.TrackingEvent.MID_POINT.toString().equals(event)) {
      urls = videoAdAsset.getVideoMidpointCallback();
    } else if(VideoAdAsset.TrackingEvent.THIRD_QUARTILE.toString().equals(event)) {
      urls = videoAdAsset.getVideoThirdQuartileCallback();
    } else if(VideoAdAsset.TrackingEvent.COMPLETE.toString().equals(event)) {
      urls = videoAdAsset.getVideoCompleteCallback();
    }
    return urls;
  }

  public void setAdInfo(AXAdInfo adInfo) {
    this.adInfo = adInfo;
  }

  public void setVastData(VideoAdAsset videoAdAsset) {
    this.videoAdAsset = videoAdAsset;
  }

  public void setListener(Object listener) {
    this.listener = listener;
  }

  /**
   * Removes every child, including any the caller added, after stopVideo has removed the player,
   * controls and spinner.
   */
  public void destroy() {
    stopVideo();
    removeAllViews();
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    try{
      this.mediaPlayer = mediaPlayer;

      if (videoView == null) return;
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }

      // Duration is truncated to whole seconds, so a 3.9 s clip is treated as 3 s and its first
      // quartile is 0.
      int videoDuration = videoView.getDuration();
      int videoDurationSec = videoDuration / 1000;
      this.complete = videoDurationSec;
      this.firstQuartile = videoDurationSec / 4;
      this.midpoint = videoDurationSec / 2;
      this.thirdQuartile = videoDurationSec * 3 / 4;
      this.videoWidth = mediaPlayer.getVideoWidth();
      this.videoHeight = mediaPlayer.getVideoHeight();

      if (controlLayout != null) {
        controlLayout.bringToFront();
        controlLayout.onPlaybackStarted(videoDuration);
        // The volume follows the overlay's mute state, so a mute chosen before preparation is
        // applied here.
        if (controlLayout.muted) {
          mediaPlayer.setVolume(0.0f, 0.0f);
        } else {
          mediaPlayer.setVolume(1.0f, 1.0f);
        }
        calculateVideoRect(videoWidth, videoHeight);
      }

      // Playback starts only after the seek finishes, so this listener must be registered before
      // seekTo below.
      this.mediaPlayer.setOnSeekCompleteListener(mp -> {
        videoView.start();
        if (!isSendStarted) {
          isSendStarted = true;
          sendTracker(VideoAdAsset.TrackingEvent.START.toString(), "");
        }

        if(trackingCommand != null) {
          trackingCommand.cancel();
          trackingCommand = null;
        }
        // The first tick comes after 500 ms; onComplete schedules later ticks every 1000 ms.
        trackingCommand = new DelayedCommand(500, this);
        trackingCommand.setTag(CID_TRACKER);
        trackingCommand.execute();

        // Impression and creativeView are sent once together, on the first seek completion only.
        if (!isSendImpressed) {
          isSendImpressed = true;
          sendTracker("impression", "");
          sendTracker(VideoAdAsset.TrackingEvent.CREATIVE_VIEW.toString(), "");
        }
      });
      videoView.seekTo(position);
    } catch (Exception e) {
      AdMixerLog.w(e);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if(controlLayout != null) {
      controlLayout.onPlaybackEnded();
    }
    // Guarded by isComplete so completion is tracked once, while onCompletion is still forwarded
    // to the listener each time.
    if (!isComplete) {
      isComplete = true;
      sendTracker(VideoAdAsset.TrackingEvent.COMPLETE.toString(), "");
    }
    responseEvent("onCompletion", 0, null);
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    return false;
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    stopVideo();
    responseEvent("onFailedToReceiveAd", 1, "mediaPlayer Error");
    return true;
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    this.videoWidth = width;
    this.videoHeight = height;
    calculateVideoRect(videoWidth, videoHeight);
  }

  @Override
  public void onComplete(Command command) {
    if(command.getTag() == CID_TRACKER) {
      if (videoView == null || !videoView.isPlaying()) {
        return;
      }

      int pos = videoView.getCurrentPosition();
      int sec = pos / 1000;
      // Skips second 0 so no quartile fires at the very start, even when a short clip makes
      // firstQuartile 0.
      if (sec > 0) {
        if (sec >= firstQuartile && !isSendFirst) {
          isSendFirst = true;
          sendTracker(VideoAdAsset.TrackingEvent.FIRST_QUARTILE.toString(), "");
        } else if (sec >= midpoint && !isSendMidPoint) {
          isSendMidPoint = true;
          sendTracker(VideoAdAsset.TrackingEvent.MID_POINT.toString(), "");
        } else if (sec >= thirdQuartile && !isSendThird) {
          isSendThird = true;
          sendTracker(VideoAdAsset.TrackingEvent.THIRD_QUARTILE.toString(), "");
        }
      }

      if(controlLayout != null) {
        controlLayout.onPlaybackProgress(sec);
      }

      trackingCommand = new DelayedCommand(1000, this);
      trackingCommand.setTag(CID_TRACKER);
      trackingCommand.execute();
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Create the view if we are being attached to a window and haven't created one yet
    if (!isDisplayed && videoAdAsset !=null) {
      createView();
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stopVideo();
    isDisplayed = false;
  }

  @Override
  public void onPlayClicked() {
    if (videoView != null) videoView.start();
    // The tick chain ended while paused, so playing again starts it anew.
    if (trackingCommand != null) trackingCommand.cancel();
    trackingCommand = new DelayedCommand(1000, this);
    trackingCommand.setTag(CID_TRACKER);
    trackingCommand.execute();
    sendTracker(VideoAdAsset.TrackingEvent.RESUME.toString(), "");
  }

  @Override
  public void onPauseClicked() {
    if (videoView != null) videoView.pause();
    sendTracker(VideoAdAsset.TrackingEvent.PAUSE.toString(), "");
  }

  @Override
  public void onMuteClicked(final boolean mute) {
    if(mediaPlayer != null) {
      if(mute) {
        mediaPlayer.setVolume(0.0f, 0.0f);
      } else {
        mediaPlayer.setVolume(1.0f, 1.0f);
      }
    }
    isMute = mute;
    // The mute flag is recorded and tracked even before preparation, when there is no player to
    // change.
    sendTracker(mute ? VideoAdAsset.TrackingEvent.MUTE.toString() : VideoAdAsset.TrackingEvent.UN_MUTE.toString(), "");
  }

  @Override
  public void onSkipClicked() {
    sendTracker(VideoAdAsset.TrackingEvent.SKIP.toString(), "");
    responseEvent("onSkipped", 0, null);
    stopVideo();
  }

  @Override
  public void onCloseClicked() {
    responseEvent("onClosedAd", 0, null);
    stopVideo();
  }

  @Override
  public void onClickThroughClicked() {
    // Trackers and onClickedAd fire only when the first click-through URL actually opened, and
    // each fires at most once per view.
    if (videoAdAsset == null) return;
    ArrayList<String> urls = videoAdAsset.getClickThrough();
    if(urls != null && !urls.isEmpty() && UrlOpener.openUrl(getContext(), urls.get(0))) {
      if (!isClick) {
        isClick = true;
        responseEvent("onClickedAd", 0, null);
      }
      if (!isClickTracking) {
        isClickTracking = true;
        sendTracker("clickTracking", "");
      }
    }
  }

  /**
   * Before the video size is known this falls back to the background drawable's intrinsic width,
   * or 0 without a background.
   */
  public int getVideoWidth() {
    int width = videoWidth;
    if(width <= 0) {
      width = getBackground() != null ? getBackground().getIntrinsicWidth() : 0;
    }
    return width;
  }

  public int getVideoHeight() {
    int height = videoHeight;
    if(height <= 0) {
      height = getBackground() != null ? getBackground().getIntrinsicHeight() : 0;
    }
    return height;
  }
}
