/*
 * Hosts a video ad full screen in its own Activity. A caller stores an AdEventHandler with
 * setListener, then starts the activity with a VideoAdAsset and an AdConfig as serializable
 * extras. onCreate builds a black RelativeLayout, centres an AXAdVideoView in it, gives the view
 * the listener and the data, and sends the fullscreen tracker. Lifecycle and back-key events go to
 * the video view. The listener is held statically through a weak reference and is cleared when the
 * activity stops or is destroyed.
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
import com.mitetix.admixerssp.common.core.AXAdVideoView;
import com.mitetix.admixerssp.common.core.AdConfig;
import com.mitetix.admixerssp.common.core.AdEventHandler;

import java.lang.ref.WeakReference;

public class InterstitialVideoAdActivity extends Activity {

    private AXAdVideoView videoView;
    private RelativeLayout container;
    /**
     * Static so a caller can set it before the activity exists, and shared by every instance of
     * this activity. The weak reference means get() may return null once the handler has no other
     * strong reference.
     */
    private static WeakReference<AdEventHandler> adListener = null;
    private VideoAdAsset asset;
    private AdConfig adInfo;

    public static void setListener(Object listener) {
        // Anything that is not an AdEventHandler, including null, clears the listener rather than
        // keeping an older one.
        if(listener instanceof AdEventHandler) adListener = new WeakReference<>((AdEventHandler)listener);
        else adListener = null;
    }
    public static AdEventHandler getListener() {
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
        videoView.stopVideo();
        videoView.stop();
        videoView = null;
        container.removeAllViews();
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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new AXAdVideoView(this);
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
            adInfo = (AdConfig) getIntent().getSerializableExtra("AxAdInfo");

            // Read here, so setListener must be called before the activity is started.
            AdEventHandler listener = getListener();
            if (listener != null) videoView.setListener(listener);

            setFullScreen();
            initContainer();
            setVideoView();
            videoView.createView(adInfo, asset);
            videoView.sendTracker(VideoAdAsset.TrackingEvent.FULLSCREEN.toString(), "");
        } catch (Exception e) {
            // Any setup failure is logged, sent as an error tracker, and reported to the listener
            // with the fixed codes shown and the exception message; then the activity closes.
            AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : " + e.getMessage());
            videoView.sendTracker("error", "");
            AdEventHandler listener = getListener();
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
        // videoView is null after stop(), so events are passed on only while the view exists.
        if(videoView != null) videoView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if(videoView != null) videoView.onPause();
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
            // The back key is handed to the video view when it is released.
            videoView.onBackPress();
        }
        return super.onKeyDown(keyCode, event);
    }
}
