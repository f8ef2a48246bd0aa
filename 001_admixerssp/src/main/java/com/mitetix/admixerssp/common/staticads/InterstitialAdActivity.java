/*
 * Shows an interstitial ad that an InterstitialAdController has already loaded, in a full-screen
 * activity with a dimmed window, a close button and, for the popup type, a bottom row of buttons.
 * onCreate takes the controller from the static activeController slot, empties the slot and links
 * back through activityRef. It then moves the loader's ad view into a centred frame, reports
 * onDisplayedAd and fires the impression URL once. Every close path sets closed and the
 * controller's dismissed flag before sending onClosedAd, so the controller gets that event at most
 * once. onDestroy cancels pending work and detaches both the ad view and the controller.
 */
package com.mitetix.admixerssp.common.staticads;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.common.core.AXAdInfo;
import com.mitetix.admixerssp.common.core.AdLoader;
import com.mitetix.admixerssp.common.core.InterstitialAdController;
import com.mitetix.admixerssp.common.core.PopupOptions;
import com.mitetix.admixerssp.common.core.ResourceProvider;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.di.ComponentRegistry;
import com.mitetix.admixerssp.support.BackCallbackHolder;
import com.mitetix.admixerssp.support.BackCallbackUtils;
import com.mitetix.admixerssp.support.CommandCallback;
import com.mitetix.admixerssp.support.DelayedCommand;

import java.lang.ref.WeakReference;

/**
 * Activity that shows an already loaded interstitial ad with a close button over a dimmed background.
 *
 * <p>The ad view, ad info and event callbacks are provided by {@link InterstitialAdController}.
 */
public class InterstitialAdActivity extends Activity implements CommandCallback {

    /**
     * Tag that lets onComplete recognise the close-delay command.
     */
    private static final int REQ_CLOSE_BUTTON_DELAY = 100;

    // 일정 시간 이후에 닫기 버튼을 노출시키기 위한 커맨드이다.
    public DelayedCommand closeButtonTimer;

    /** Flag indicating that this activity has entered closing flow. */
    public boolean closed = false;

    /** Main-thread handler; its pending work is removed in onDestroy. */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until onCreate builds it; onComplete reads it through a local copy.
     */
    public ImageView closeButton;

    /** Root content layout used to inset the ad creative for safe-area aware devices. */
    public FrameLayout contentLayout;

    /** Controller that holds the loaded ad and receives this activity's events. */
    public InterstitialAdController adController;

    /**
     * Holds the back callback registered on API 33 and above; onDestroy releases it.
     */
    public final BackCallbackHolder backCallbackHolder = new BackCallbackHolder();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is added, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyFullScreen();
        // Lets the ad appear over the lock screen, using the method call on newer versions and the
        // window flag on older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // take over the controller handed to this activity
        adController = InterstitialAdController.activeController != null ? (InterstitialAdController) InterstitialAdController.activeController.get() : null;
        // The slot is emptied right after reading, so each handed-off controller is taken by one
        // activity only. With no controller there is nothing to show, so the activity finishes.
        InterstitialAdController.activeController = null;
        if (adController == null) {
            AdMixerLog.w("InterstitialAdActivity: no pending controller, finishing");
            finish();
            return;
        }
        // A weak reference lets the controller reach this activity without keeping it alive after
        // destruction.
        adController.activityRef = new WeakReference<>(this);
        // On API 33 and above, back gestures go through a registered callback into closeOnBack,
        // and any earlier registration is released first so only one is active. Older versions
        // rely on onKeyDown and onKeyUp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (backCallbackHolder.backCallback != null) {
                backCallbackHolder.releaseBackCallback(this);
            }
            backCallbackHolder.backCallback = BackCallbackUtils.registerBackCallback(this, this::closeOnBack);
        }
        AXAdInfo info = adController.adInfo;
        AdLoader loader = adController.loader;
        View view = loader != null ? loader.getAdView() : null;

        if (info == null || view == null) {
            AdMixerLog.w("InterstitialAdActivity: adInfo or webView null, finishing");
            finish();
            return;
        }

        // The ad view may still sit in another parent after loading, and it must be detached
        // before this layout can add it.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        contentLayout = new FrameLayout(this);
        setContentView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This call must follow the assignment of contentLayout, because applyWindowInsets returns
        // early while that field is null.
        applyWindowInsets();

        Window window = getWindow();
        if (window != null) {
            // A translucent black window background dims the app behind the ad.
            ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
            colorDrawable.setAlpha(179);
            window.setBackgroundDrawable(colorDrawable);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // The ad keeps the width and height from its ad info, converted through
        // DisplayUtil.PixelFromDP, and is centred in the frame.
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                DisplayUtil.PixelFromDP(this, info.getWidth()),
                DisplayUtil.PixelFromDP(this, info.getHeight())
        );
        adParams.gravity = Gravity.CENTER;
        contentLayout.addView(view, adParams);
        closeButton = createCloseButton(this);
        // applyCloseTouchBounds may shrink the part of the button that reacts to taps, according
        // to the ad's close button bound.
        applyCloseTouchBounds(closeButton, info.getCloseButtonBound());
        // Adding the close button after the ad view draws it above the creative.
        contentLayout.addView(closeButton);
        PopupOptions popupOptions = adController.popupOptions;
        // The button row appears only for the Popup type, and only when popup options were
        // supplied.
        if (info.getInterstitialAdType() == AXAdInfo.InterstitialAdType.Popup && popupOptions != null) {
            contentLayout.addView(createPopupButtons(popupOptions));
        }
        int closeDelay = info.getCloseDelay();
        // With a positive delay the button starts GONE. The DelayedCommand later calls onComplete
        // with REQ_CLOSE_BUTTON_DELAY to reveal it.
        if(closeDelay > 0){
            // With a positive delay the button starts GONE, and the DelayedCommand later calls
            // onComplete with REQ_CLOSE_BUTTON_DELAY to reveal it.
            closeButton.setVisibility(View.GONE);
            this.closeButtonTimer = new DelayedCommand(closeDelay, this);
            this.closeButtonTimer.setTag(REQ_CLOSE_BUTTON_DELAY);
            this.closeButtonTimer.execute();
        }else{
            closeButton.setVisibility(View.VISIBLE);
        }

        // The displayed event is sent only after the views are in place, and only when onCreate
        // did not finish early.
        adController.dispatchEvent("onDisplayedAd", 0, null);
        AdLoader displayedLoader = adController.loader;
        if (displayedLoader != null) {
            // The script call goes only to the first web view, and is skipped when the list is
            // empty or that entry has no view.
            if (!displayedLoader.webViews.isEmpty() && displayedLoader.webViews.get(0).view != null) {
                ((WebView) displayedLoader.webViews.get(0).view).loadUrl("javascript:Nas.setSendBeacon()");
            }
            // fire the impression beacon once, when the ad is shown
            if (!displayedLoader.impressionFired && !TextUtils.isEmpty(displayedLoader.impUrl)) {
                // The flag is set before the request, and the check above reads it, so a later
                // onCreate on the same loader does not fire the impression again.
                displayedLoader.impressionFired = true;
                String adUnitId = displayedLoader.adInfo.getAdUnitId();
                AdMixerLog.d("AXAdLoader", "[IMP] Firing impression beacon on display (unit=%s)", adUnitId);
                displayedLoader.loadUrl(displayedLoader.impUrl);
            }
        }
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is acted on at key up. It is ignored when there is no ad info or the ad disables
        // the back key, and in either case the event is consumed, so the default back handling
        // never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AXAdInfo adInfo = adController != null ? adController.adInfo : null;
            boolean disableBack = adInfo == null || adInfo.isDisableBackKey();
            if (disableBack) return true;
            if (!closed) {
                closed = true;
                if (adController != null && !adController.dismissed) {
                    adController.dismissed = true;
                    adController.dispatchEvent("onClosedAd", 0, null);
                }
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key down is also consumed when back is disabled, so neither half of the key press
        // reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AXAdInfo adInfo = adController != null ? adController.adInfo : null;
            boolean disableBack = adInfo == null || adInfo.isDisableBackKey();
            if (disableBack) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System bars can reappear after a transient swipe, so they are hidden again whenever
        // focus returns.
        if (hasFocus) {
            applyFullScreen();
        }
    }

    @Override
    public final void onDestroy() {
        // Cancelling the timer and clearing the handler stop a delayed reveal from running against
        // a destroyed activity.
        backCallbackHolder.releaseBackCallback(this);
        if(this.closeButtonTimer != null) {
            this.closeButtonTimer.cancel();
            this.closeButtonTimer = null;
        }
        mainHandler.removeCallbacksAndMessages(null);

        // When the activity ends without any close path having run, onClosedAd is still sent, but
        // only if the controller is not already dismissed.
        if (!closed && adController != null) {
            closed = true;
            if (!adController.dismissed) {
                adController.dismissed = true;
                adController.dispatchEvent("onClosedAd", 0, null);
            }
        }

        if (adController != null) {
            AdLoader loader = adController.loader;
            View view = loader != null ? loader.getAdView() : null;
            // The ad view is detached so it does not stay inside this destroyed activity's layout.
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            adController.activityRef = null;
            adController = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onComplete(Command command) {
        // The reveal is posted to the main handler, so the view change runs on the main thread
        // whichever thread calls onComplete; the local copy guards against a null button.
        if (command.getTag() == REQ_CLOSE_BUTTON_DELAY) {
            mainHandler.post(() -> {
                View cb = closeButton;
                if (cb != null) {
                    cb.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public final ImageView createCloseButton(InterstitialAdActivity activity) {
        ImageView view = new ImageView(activity);

        // The close button draws on a translucent circular background.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#66000000"));
        view.setBackground(circle);

        // 닫기 이미지 적용
        ResourceProvider resourceProvider = ComponentRegistry.getInstance().get(ResourceProvider.class);
        // The close image is set only when a ResourceProvider is registered; otherwise the button
        // shows just the circle.
        if(resourceProvider != null) {
            view.setImageBitmap(resourceProvider.getCloseImage());
        }

        int sizePx = DisplayUtil.PixelFromDP(activity, 36f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
        lp.gravity = Gravity.END | Gravity.TOP;

        int rightMargin = DisplayUtil.PixelFromDP(activity, 12f);
        // The top margin is the right margin plus 10dp, which places the button 22dp from the top.
        int topMargin = rightMargin + DisplayUtil.PixelFromDP(activity, 10f);
        lp.setMargins(0, topMargin, rightMargin, 0);
        view.setLayoutParams(lp);

        int padding = DisplayUtil.PixelFromDP(activity, 6f);
        view.setPadding(padding, padding, padding, padding);

        // A click runs onCloseClicked, unless the touch listener from applyCloseTouchBounds
        // consumed the release.
        view.setOnClickListener(this::onCloseClicked);
        return view;
    }

    /**
     * Button row of the popup variant, at the bottom: the left button closes the ad, and the right
     * one, when enabled, does the same after reporting its own click. The button colours are
     * the text colours; the frame colour outlines each button.
     */
    public final LinearLayout createPopupButtons(PopupOptions popupOptions) {
        // The left button always appears; the right one appears only when isUseRightButton is
        // true.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(createPopupButton(popupOptions.getCloseText(), popupOptions.getButtonColor(),
                popupOptions.getFrameColor(), "onLeftButtonClicked"));
        if (popupOptions.isUseRightButton()) {
            row.addView(createPopupButton(popupOptions.getExitText(), popupOptions.getRightButtonColor(),
                    popupOptions.getFrameColor(), "onRightButtonClicked"));
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = DisplayUtil.PixelFromDP(this, 24f);
        row.setLayoutParams(lp);
        return row;
    }

    public final TextView createPopupButton(String text, int textColor, int frameColor, final String event) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(DisplayUtil.PixelFromDP(this, 1f), frameColor);
        button.setBackground(frame);
        int padH = DisplayUtil.PixelFromDP(this, 20f);
        int padV = DisplayUtil.PixelFromDP(this, 10f);
        button.setPadding(padH, padV, padH, padV);
        // The button's own event name is sent only while the ad is still open, and closing then
        // follows through onCloseClicked.
        button.setOnClickListener(v -> {
            if (!closed && adController != null) {
                adController.dispatchEvent(event, 0, null);
            }
            onCloseClicked(v);
        });
        return button;
    }

    /**
     * Puts the window into edge-to-edge full screen. On API 28 and above the content extends into
     * short-edge cutouts. On API 30 and above the bars are hidden through the insets controller,
     * while older versions use the legacy system UI flags. Any exception is logged and ignored, so
     * onCreate and focus changes carry on.
     */
    public final void applyFullScreen() {
        try {
            Window w = getWindow();
            if (w == null) return;

            int sdk = Build.VERSION.SDK_INT;

            if (sdk >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                w.setAttributes(lp);
            }

            if(sdk >= Build.VERSION_CODES.R) {
                @SuppressWarnings("unused")
                View decorView = w.getDecorView();
                WindowInsetsController controller = w.getInsetsController();
                if(controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                View decorView;
                decorView = w.getDecorView();
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            }
        } catch (Exception e) {
            AdMixerLog.e("InterstitialAdActivity: applyFullScreen failed: " + e.getMessage());
        }
    }

    /**
     * Pads contentLayout by the safe insets so the ad and close button stay clear of system bars
     * and cutouts. Turning off clipToPadding keeps the children able to draw into that padding.
     */
    @SuppressWarnings("deprecation")
    public final void applyWindowInsets() {
        if (contentLayout == null) return;

        contentLayout.setClipToPadding(false);
        contentLayout.setOnApplyWindowInsetsListener((v, insets) -> {
            int left, top, right, bottom;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safeInsets = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                );
                left = safeInsets.left;
                top = safeInsets.top;
                right = safeInsets.right;
                bottom = safeInsets.bottom;
            } else {
                // Before API 30, each side takes the system window inset, widened by the cutout's
                // safe inset on that side when the cutout is larger.
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();

                // API 28+ DisplayCutout 고려
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        left = Math.max(left, cutout.getSafeInsetLeft());
                        top = Math.max(top, cutout.getSafeInsetTop());
                        right = Math.max(right, cutout.getSafeInsetRight());
                        bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                    }
                }
            }

            v.setPadding(left, top, right, bottom);
            return insets;
        });
        // Requesting insets makes the listener run now instead of waiting for the next inset
        // change.
        contentLayout.requestApplyInsets();
    }

    /**
     * Clamps ratePercent to a scale between 0.2 and 1.0. At 100 or more no listener is added and
     * the whole button stays tappable. Otherwise a release outside the centred rectangle of scale
     * times width by scale times height is consumed, so the click never fires. For example, a
     * 108px button with ratePercent 50 reacts only between 27 and 81 on each axis, and ratePercent
     * 10 is raised to 0.2.
     */
    public static void applyCloseTouchBounds(final ImageView imageView, int ratePercent) {
        final float scale = Math.max(0.2f, Math.min(1.0f, ratePercent / 100f));
        if(scale >= 1.0f){
            return;
        }

        imageView.setOnTouchListener((v, event) -> {
            // Every event other than the release passes through, so pressing still works as usual.
            if (event.getAction() != MotionEvent.ACTION_UP) return false;

            int w = v.getWidth(), h = v.getHeight();
            float hitW = w * scale, hitH = h * scale;
            float left = (w - hitW) / 2f, right = left + hitW;
            float top  = (h - hitH) / 2f, bottom = top + hitH;

            float lx = event.getX(), ly = event.getY();

            return !(lx >= left && lx <= right && ly >= top && ly <= bottom);
        });
    }

    /**
     * The closed flag makes repeated taps finish the activity and send onClosedAd only once.
     */
    public final void onCloseClicked(View view) {
        if (!closed) {
            closed = true;
            if (adController != null && !adController.dismissed) {
                adController.dismissed = true;
                adController.dispatchEvent("onClosedAd", 0, null);
            }
            finish();
        }
    }

    /**
     * Called by the API 33 and above back callback, and follows the same rule as onKeyUp.
     */
    public final void closeOnBack() {
        AXAdInfo adInfo = adController != null ? adController.adInfo : null;
        boolean disableBack = adInfo == null || adInfo.isDisableBackKey();
        if (disableBack) return;
        if (!closed) {
            closed = true;
            if (adController != null && !adController.dismissed) {
                adController.dismissed = true;
                adController.dispatchEvent("onClosedAd", 0, null);
            }
            finish();
        }
    }
}
