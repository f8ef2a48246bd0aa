package com.mitetix.admixerssp.support;

import android.app.Activity;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Android 13(API 33)+ OnBackInvokedCallback 등록/해제 */
public abstract class BackCallbackUtils {
    /** 리스너를 기본 우선순위로 등록하고, 해제할 때 쓸 콜백을 반환 */
    public static OnBackInvokedCallback registerBackCallback(Activity activity, final BackInvokedListener listener) {
        // Keep this exact instance and pass it to unregisterBackCallback; a fresh method reference
        // would not match the registered callback.
        OnBackInvokedCallback cb = listener::onBackInvoked;
        activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
        return cb;
    }

    /** registerBackCallback()이 반환한 콜백을 해제 */
    public static void unregisterBackCallback(Activity activity, Object callback) {
        // Casts without a check, so anything other than the returned callback throws
        // ClassCastException.
        activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
