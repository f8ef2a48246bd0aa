package com.mitetix.admixerssp.presentation.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.mitetix.admixerssp.support.BaseAdView;

import java.lang.ref.WeakReference;

/**
 * Main-looper handler that holds its view weakly and hands each message to
 * {@link BaseAdView#processHandlerMessage(Message)}; messages for a collected view are dropped.
 */
public class WeakMessageHandler extends Handler {
    private final WeakReference<BaseAdView> viewRef;

    public WeakMessageHandler(BaseAdView view) {
        super(Looper.getMainLooper());
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        BaseAdView view = viewRef.get();
        if (view != null) {
            view.processHandlerMessage(msg);
        }
    }
}
