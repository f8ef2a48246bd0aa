/*
 * Shows ad content in a WebView with a transparent background, software rendering, no scrollbars,
 * JavaScript and DOM storage on, caching off, and media playback without a user gesture above
 * Jelly Bean. After installTouchListener runs, each finger lift sets a touched flag that a 2000 ms
 * DelayedCommand tagged 1 clears again, so isTouched tells whether a tap happened recently.
 * stopLoading cancels that timer and removes the touch listener.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.support.DelayedCommand;

public class AdWebView extends WebView implements Command.OnCommandCompletedListener {

    private boolean touched = false;
    /**
     * Non-null while the 2000 ms reset timer is pending; onComplete and stopLoading set it back to
     * null.
     */
    DelayedCommand clickDelay;

    public AdWebView(Context context) {
        super(context);

        // ServiceWorkerController is a process-wide singleton, so this client and its no-cache
        // mode apply to every WebView in the app, not only this one. It exists from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceWorkerController serviceWorkerController = ServiceWorkerController.getInstance();
            serviceWorkerController.setServiceWorkerClient(new ServiceWorkerClient() {
                    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                        return null;
                    }
            });

            serviceWorkerController.getServiceWorkerWebSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        this.setBackgroundColor(0);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.setInitialScale(100);
        this.setHorizontalScrollbarOverlay(false);
        this.setVerticalScrollbarOverlay(false);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    @Override
    public void stopLoading() {
        super.stopLoading();
        if( clickDelay != null ) {
            clickDelay.cancel();
            clickDelay = null;
        }
        this.setOnTouchListener(null);
    }

    public void installTouchListener() {
        this.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_UP: {
                    AdWebView.this.markTouched();
                    // Only one timer runs at a time, so later taps do not extend it: a tap at 0 ms
                    // and another at 1500 ms still clear the flag at 2000 ms.
                    if( clickDelay == null ) {
                        clickDelay = new DelayedCommand( 2000,this);
                        clickDelay.setTag(1);
                        clickDelay.execute();
                    }
                    break;
                }
            }
            // Returning false leaves the touch for the WebView to handle as usual.
            return false;
        });
    }
    public void markTouched() {
        touched = true;
    }

    public void clearTouched() {
        touched = false;
    }

    public boolean isTouched() {
        return touched;
    }

    @Override
    public void onComplete(Command command) {
        if( command.getTag() == 1) {
            clearTouched();
            clickDelay = null;
        }
    }
}
