/*
 * Static helpers that read device, app and carrier details, plus the advertising ID cache. The ID
 * and its limited flag live in two volatile static fields. persistAdId writes them to memory and
 * to a private preferences file. restoreAdIdFromCache reloads them from that file only when memory
 * holds no ID. getAdId and isAdIdLimited simply read whichever values were set last.
 */
package com.mitetix.admixerssp.support;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.mitetix.admixerssp.common.AdMixerLog;

public abstract class CommonUtils {

    /** 캐시된 광고 ID(adid). 요청에 첨부되도록 메모리에 보관 **/
    public static volatile String cachedAdId = null;

    /**
     * 광고 ID 추적 제한 여부. Preferences에 광고 ID와 함께 저장된다.
     */
    public static volatile boolean adIdLimited = false;

    /**
     * The preferences file and keys are shared by persistAdId and restoreAdIdFromCache, so
     * renaming any of them hides IDs already stored.
     */
    private static final String POLICY_PREFS = "AdMixerPolicy";
    private static final String KEY_CACHED_AD_ID = "AdMixerCachedIfa";
    private static final String KEY_CACHED_AD_ID_LIMITED = "AdMixerCachedIfaLimited";

    public static Activity findActivity(Context context) {
        Context ctx = context;
        // Unwraps ContextWrapper layers one base context at a time; reaching a context that is not
        // a wrapper ends the loop and returns null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    public static String getOperatorName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager != null ? manager.getNetworkOperatorName() : "";
        } catch (Exception e) {
            // Any failure, such as the system service throwing, yields an empty name instead of
            // propagating.
            return "";
        }
    }

    /** The advertising id, or null while there is none. */
    public static String getAdId() {
        return cachedAdId;
    }

    public static boolean isAdIdLimited() {
        return adIdLimited;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBundle(Context context) {
        return context.getPackageName();
    }

    /**
     * Advertising ID 메모리 + Preferences 영속 저장
     *
     * @param context context
     * @param adId advertising id
     * @param limited AdTracking 제한 여부
     */
    public static void persistAdId(Context context, String adId, boolean limited) {
        // Memory is updated before the preferences write, so the new ID is used even if saving
        // below fails.
        cachedAdId = adId;
        adIdLimited = limited;
        try {
            SharedPreferences prefs = context.getSharedPreferences(POLICY_PREFS, Context.MODE_PRIVATE);
            // apply() writes to disk asynchronously; readers use the volatile fields and do not
            // wait for it.
            prefs.edit()
                    .putString(KEY_CACHED_AD_ID, adId)
                    .putBoolean(KEY_CACHED_AD_ID_LIMITED, limited)
                    .apply();
        } catch (Exception e) {
            AdMixerLog.w("CommonUtils", "persistAndroidAdId failed: %s", e.getMessage());
        }
    }

    /**
     * 메모리에 광고 ID가 없으면 Preferences에 캐시된 IFA로 cachedAdId 복원
     */
    public static void restoreAdIdFromCache(Context context) {
        // 이미 cachedAdId가 있으면 restore 불필요
        if (cachedAdId != null && !cachedAdId.isEmpty()) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(POLICY_PREFS, Context.MODE_PRIVATE);
            String cached = prefs.getString(KEY_CACHED_AD_ID, null);
            // An empty stored string counts as absent and leaves memory unchanged; the limited
            // flag is restored only together with a usable ID, defaulting to false.
            if (cached != null && !cached.isEmpty()) {
                cachedAdId = cached;
                adIdLimited = prefs.getBoolean(KEY_CACHED_AD_ID_LIMITED, false);
                AdMixerLog.d("CommonUtils", "[IFA] Restored cached IFA from prefs (limited=%b) for early requests.", adIdLimited);
            }
        } catch (Exception e) {
            AdMixerLog.w("CommonUtils", "restoreAndroidAdIdFromCacheIfEmpty failed: %s", e.getMessage());
        }
    }
}
