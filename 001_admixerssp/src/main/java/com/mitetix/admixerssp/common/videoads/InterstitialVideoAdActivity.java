/*
 * Hosts a video ad full screen in its own Activity. A caller stores an EventListener with
 * setListener, then starts the activity with a VideoAdAsset and an AXAdInfo as serializable
 * extras (and the ad pod, when the load gave one). onCreate builds a black RelativeLayout, centres
 * an AdVideoView in it, gives the view the listener and the data, and sends the fullscreen
 * tracker. Lifecycle and back-key events go to the video view. The listener is held statically
 * through a weak reference and is cleared when the activity stops or is destroyed.
 */
package com.mitetix.admixerssp.common.videoads;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.AXAdInfo;
import com.mitetix.admixerssp.support.AdVideoView;
import com.mitetix.admixerssp.support.EventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InterstitialVideoAdActivity extends Activity {

    private AdVideoView videoView;
    private RelativeLayout container;
    /**
     * Static so a caller can set it before the activity exists, and shared by every instance of
     * this activity. The weak reference means get() may return null once the handler has no other
     * strong reference.
     */
    private static WeakReference<EventListener> adListener = null;
    private VideoAdAsset asset;
    private AXAdInfo adInfo;

    public static void setListener(Object listener) {
        // Anything that is not an EventListener, including null, clears the listener rather than
        // keeping an older one.
        if(listener instanceof EventListener) adListener = new WeakReference<>((EventListener)listener);
        else adListener = null;
    }
    public static EventListener getListener() {
        return adListener != null ? adListener.get() : null;
    }

    /**
     * Tears down after a failed setup: it drops the listener, stops the video and the view,
     * empties the container and finishes. videoView is nulled here, which is why onResume and
     * onPause check it.
     */
    private void stop() {
        AdMixerLog.d("AdMixer InterstitialVideoAd Stopping");
        adListener = null;
        videoView.release();
        videoView = null;
        // The container is missing when setup failed before initContainer.
        if (container != null) container.removeAllViews();
        AdMixerLog.d("AdMixer InterstitialVideoAd Stopped");
        finish();
    }

    private void setFullScreen() {
        // Picks one of three paths by API level: a window flag below 16, the system UI flag up to
        // 29, and WindowInsetsController from 30 on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                if (getActionBar() != null) getActionBar().hide();
            }
            else {
                WindowInsetsController windowInsetsController = getWindow().getDecorView().getWindowInsetsController();
                if(windowInsetsController != null) {
                    windowInsetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    // Lets a swipe show the hidden bars briefly; they hide again on their own.
                    windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
                // Lets content draw where the bars were instead of being inset by them.
                getWindow().setDecorFitsSystemWindows(false);
                if (getActionBar() != null) getActionBar().hide();
            }
        }
    }

    private void initContainer() {
        // Built only once; later calls reuse the same black layout as the content view.
        if (container == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container = new RelativeLayout(this);
            container.setLayoutParams(params);
            container.setBackgroundColor(Color.parseColor("#000000"));
            setContentView(container);
        }
    }

    private void setVideoView() {
        // Full width, height taken from the video view, centred, so any unused height shows the
        // black container around it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(videoView, params);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new AdVideoView(this);
        try {
            // Lets the ad appear over the lock screen; setShowWhenLocked takes the place of the
            // window flag from API 27.
            if (Build.VERSION.SDK_INT >= 27) setShowWhenLocked(true);
            else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            // Must run before setContentView in initContainer, because the framework rejects a
            // feature request made after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            // Both casts throw if the extras hold another type, which ends in the catch below.
            asset = (VideoAdAsset) getIntent().getSerializableExtra("VideoAdAsset");
            adInfo = (AXAdInfo) getIntent().getSerializableExtra("AxAdInfo");
            ArrayList<VideoAdAsset> pod = (ArrayList<VideoAdAsset>) getIntent().getSerializableExtra("VideoAdPod");

            // Read here, so setListener must be called before the activity is started.
            EventListener listener = getListener();
            if (listener != null) videoView.setListener(listener);
            if (pod != null) videoView.adPod = pod;

            setFullScreen();
            initContainer();
            setVideoView();
            // Command 3 hands over the data, command 5 builds the player and starts loading the
            // media file.
            videoView.handleCommand(3, adInfo, asset);
            videoView.handleCommand(5, null, null);
            videoView.trackEvent(VideoAdAsset.TrackingEvent.FULLSCREEN.toString());
        } catch (Exception e) {
            // Any setup failure is logged, sent as an error tracker, and reported to the listener
            // with the fixed codes shown and the exception message; then the activity closes.
            AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : " + e.getMessage());
            videoView.trackEvent("error");
            EventListener listener = getListener();
            if (listener != null) {
                listener.handleSingleEvent(1002, 1, 0, e.getMessage());
            }
            stop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars can come back when another window takes focus or the user swipes, so they are
        // hidden again each time focus returns.
        if (hasFocus) setFullScreen();
    }

    @Override
    protected void onResume() {
        // videoView is null after stop(), so events are passed on only while the view exists. Only
        // a player suspended by onPause is resumed; the first resume finds it loading already.
        if(videoView != null && videoView.suspended) videoView.resumePlayback();
        super.onResume();
    }

    @Override
    public void onPause() {
        if(videoView != null) videoView.suspendPlayback();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared static listener, so a later activity gets no handler unless
        // setListener is called again.
        if(adListener != null) {
            adListener.clear();
            adListener = null;
        }
        super.onDestroy();
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is handed to the video view when it is released; it closes the ad only
            // where the close button's policy allows.
            if (videoView != null) videoView.onCloseClicked();
        }
        return super.onKeyUp(keyCode, event);
    }
}
