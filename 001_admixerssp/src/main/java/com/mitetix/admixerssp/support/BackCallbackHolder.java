/*
 * Holds one back callback as a plain Object and unregisters it on release; release does nothing
 * below API 33 or when no callback is stored.
 */
package com.mitetix.admixerssp.support;

import android.app.Activity;
import android.os.Build;

/**
 * 등록된 뒤로가기 콜백(API 33+)을 보관하고 해제한다.
 */
public final class BackCallbackHolder {
    public Object backCallback;

    public final void releaseBackCallback(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Object cb = backCallback;
            if (cb != null) {
                BackCallbackUtils.unregisterBackCallback(activity, cb);
                // Clearing the field makes a second release call a no-op instead of unregistering
                // the same callback twice.
                backCallback = null;
            }
        }
    }
}
