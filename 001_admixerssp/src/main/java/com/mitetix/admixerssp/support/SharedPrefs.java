/*
 * Static setters that each write one value into the SDK's private preferences file and save it
 * asynchronously with apply, so the disk write can finish after the call returns.
 */
package com.mitetix.admixerssp.support;

import android.content.Context;

/**
 * SDK 전용 SharedPreferences 쓰기 유틸 (apply로 비동기 저장)
 */
public abstract class SharedPrefs {

    public static void putString(Context c, String key, String value) {
        c.getSharedPreferences("com.mitetix.admixerssp", Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }

    public static void putInt(Context c, String key, int value) {
        c.getSharedPreferences("com.mitetix.admixerssp", Context.MODE_PRIVATE)
                .edit().putInt(key, value).apply();
    }

    /**
     * Writes a long under a fixed key instead of one supplied by the caller.
     */
    public static void putLastBundleCollectTime(Context c, long time) {
        c.getSharedPreferences("com.mitetix.admixerssp", Context.MODE_PRIVATE)
                .edit().putLong("last_bundle_collect_time", time).apply();
    }
}
