/*
 * Builds and sends tracking requests through HttpRequestCommand. Impression and click logs go to
 * Constants.networkLogUrl, and reward postbacks go to the unit's own callback URL. Impression and
 * click logs carry the media key, the unit size when the unit is known, the network type, the
 * format, the mode and the count strings. Impressions also carry a result flag and a map of
 * adapter versions. Tracking logs are sent once with no retry. Reward postbacks pass through
 * requestPostback and handlePostbackResponse, which together retry on the main handler until the
 * third attempt.
 */
package com.mitetix.admixerssp.support;

import android.content.Context;
import android.net.Uri;

import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.command.BaseCommand;
import com.mitetix.admixerssp.common.command.Command;
import com.mitetix.admixerssp.common.core.AdNetworkType;
import com.mitetix.admixerssp.common.core.AdRequestUrl;
import com.mitetix.admixerssp.common.core.AdRequestUrlParams;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TrackingRepo implements AdUnitListener {

    // 재시도 대기 간격 (ms). 1차 실패 → 2s 후 재시도, 2차 실패 → 8s 후 재시도, 3차 실패 → 포기.
    public static final long[] retryDelays = {2000, 8000};
    /**
     * The application context is kept rather than the caller's, so a passed Activity is not held
     * alive.
     */
    public final Context context;

    public TrackingRepo(Context context) {
        this.context = context.getApplicationContext();
    }

    public final void sendImpression(
        String unitId, String format, int mode,
        int succValue,
        String nSucc, String nFail, String nSkip,
        boolean isSuccess
    ) {
        AdRequestUrlParams params = new AdRequestUrlParams(Constants.networkLogUrl, AdMixer.getInstance().getMediaKey(), unitId);

        // If the unit is not found in AdMixer, width and height keep their defaults in params.
        AdUnit unit = AdMixer.getInstance().getAdUnit(unitId);
        if (unit != null) {
            params.unitWidth = unit.width;
            params.unitHeight = unit.height;
        }

        params.network = NetworkUtils.getNetworkType(this.context);
        params.logType = "imp";
        params.adFormat = format;
        params.fullscreenMode = mode;
        // Only impressions carry impResult: "1" for success, "0" otherwise.
        params.impResult = isSuccess ? "1" : "0";

        AdapterVersionManager vm = AdapterVersionHolder.versionManager;
        Map<String, String> pfVals = null;
        // The version map is copied while holding vm's lock, so writers that synchronize on vm
        // cannot change it mid-copy.
        synchronized (vm) {
            // Insertion order is kept, which puts the SDK's own version first.
            pfVals = new LinkedHashMap<String, String>();
            pfVals.put(String.valueOf(AdNetworkType.ADMIXER.getUid()), Constants.VERSION_NAME);
            for (Map.Entry<String, String> e : vm.versions.entrySet()) {
                String adapterName = e.getKey();
                // The "AdMixer" adapter entry is skipped because the SDK uid was already added
                // from VERSION_NAME.
                if ("AdMixer".equals(adapterName)) {
                    continue;
                }

                AdNetworkType nw = AdNetworkType.fromAdapterName(adapterName);
                // Adapter names that map to no known network are left out of the log.
                if (nw == AdNetworkType.UNKNOWN) {
                    continue;
                }

                // If two adapter names map to the same uid, the later entry overwrites the earlier
                // one.
                pfVals.put(String.valueOf(nw.getUid()), e.getValue());
            }
        }

        params.adPerformanceValues = pfVals;

        // 집계 값 주입. nSucc 는 성공 노출일 때만 부착.
        if (isSuccess) {
            // nSucc takes priority over succValue. For example, nSucc "" with succValue 3 gives
            // successCount "3", while succValue 0 leaves the field unset.
            if (nSucc != null && !nSucc.isEmpty()) {
                params.successCount = nSucc;
            } else if (succValue > 0) {
                params.successCount = String.valueOf(succValue);
            }
        }
        // Fail and skip counts are attached whether or not the impression succeeded.
        if (nFail != null && !nFail.isEmpty()) {
            params.failCount = nFail;
        }
        if (nSkip != null && !nSkip.isEmpty()) {
            params.skipCount = nSkip;
        }

        AdMixerLog.d("TrackingRepo", "[ACTION] Send Impression (Unit=%s, Success=%b, nSucc=%s, nFail=%s, nSkip=%s)",
                unitId, isSuccess, nSucc, nFail, nSkip);

        AdRequestUrl builder = new AdRequestUrl(params);
        // This is sent once with no retry; the completion callback only logs.
        sendTrackingUrl(builder.buildUrl());
    }

    public final void sendClick(String unitId, String format, int mode,
                         int succValue, String nSucc, String nFail, String nSkip) {
        // This mirrors sendImpression but sends no impResult and no adapter versions, and attaches
        // successCount without any success check.
        AdRequestUrlParams params = new AdRequestUrlParams(Constants.networkLogUrl, AdMixer.getInstance().getMediaKey(), unitId);

        AdUnit unit = AdMixer.getInstance().getAdUnit(unitId);
        if (unit != null) {
            params.unitWidth = unit.width;
            params.unitHeight = unit.height;
        }

        params.network = NetworkUtils.getNetworkType(this.context);
        params.logType = "click";
        params.adFormat = format;
        params.fullscreenMode = mode;

        // 클릭 로그에도 impression 과 같은 집계 값 부착.
        if (nSucc != null && !nSucc.isEmpty()) {
            params.successCount = nSucc;
        } else if (succValue > 0) {
            params.successCount = String.valueOf(succValue);
        }
        if (nFail != null && !nFail.isEmpty()) {
            params.failCount = nFail;
        }
        if (nSkip != null && !nSkip.isEmpty()) {
            params.skipCount = nSkip;
        }

        AdMixerLog.d("TrackingRepo", "[ACTION] Send Click (Unit=%s, nSucc=%s, nFail=%s, nSkip=%s)",
                unitId, nSucc, nFail, nSkip);

        AdRequestUrl builder = new AdRequestUrl(params);
        sendTrackingUrl(builder.buildUrl());
    }

    // 서버 보상 콜백.
    public final void sendRewardCallback(String unitId, HashMap<String, String> params) {
        AdUnit unit = AdMixer.getInstance().getAdUnit(unitId);
        String cbUrl = unit != null ? unit.callbackUrl : null;

        // Nothing is sent when the unit is not registered or its callback URL is null or blank.
        if (cbUrl == null || cbUrl.trim().isEmpty()) {
            return;
        }

        // CallbackURL 에 media_key/adunit_id 주입
        Uri.Builder urlBuilder = Uri.parse(cbUrl).buildUpon();
        urlBuilder.appendQueryParameter("media_key", AdMixer.getInstance().getMediaKey());
        urlBuilder.appendQueryParameter("adunit_id", unitId);

        // IFA 가 수집되어 있고 TFCD 가 1 이 아닐 때만 ifa/ifa_use 추가.
        final String ifa = CommonUtils.cachedAdId;
        // ifa_use is "0" when CommonUtils.adIdLimited is true and "1" otherwise.
        if (ifa != null && !ifa.isEmpty() && AdMixer.getTagForChildDirectedTreatment() != 1) {
            urlBuilder.appendQueryParameter("ifa", ifa);
            urlBuilder.appendQueryParameter("ifa_use", CommonUtils.adIdLimited ? "0" : "1");
        }

        long ts = System.currentTimeMillis();
        // The timestamp is wall-clock epoch milliseconds at send time.
        urlBuilder.appendQueryParameter("timestamp", String.valueOf(ts));

        // Caller parameters come after the fixed ones, and entries with a null or empty key or
        // value are dropped. A duplicate name such as media_key is appended a second time, not
        // replaced.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && !entry.getKey().isEmpty()
                    && entry.getValue() != null && !entry.getValue().isEmpty()) {
                urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Uri uri = urlBuilder.build();

        AdMixerLog.d("TrackingRepo", "[ACTION] Send Reward Callback (Unit=%s)", unitId);

        // The first call uses attempt 1, which later selects retryDelays[0] if a retry is needed.
        requestPostback(1, uri.toString());
    }

    /**
     * 보상 콜백 postback. 전송 실패 시 재시도.
     * 성공: 0 또는 2xx.
     * 재시도 가능 상태:
     *   - 네트워크 오류 (-1)
     *   - 코드 3000
     *   - 5xx 서버 오류
     * 그 외 코드는 즉시 포기.
     * 재시도 한도: 최대 3회 시도 (1 차 + 2 회 재시도). 간격: 2초 → 8초.
     */
    public final void requestPostback(int attempt, String url) {
        // An empty URL ends the chain silently, with no response handling and no retry.
        if (url == null || url.isEmpty()) {
            return;
        }

        // The callback captures attempt and url, so each retry resends the identical URL with the
        // next attempt number.
        HttpRequestCommand cmd = new HttpRequestCommand(this.context, cmd2 -> {
            handlePostbackResponse(attempt, url, cmd2);
        });
        cmd.setUrl(url);
        cmd.execute();
    }

    public final void sendTrackingUrl(String url) {
        if (url == null || url.isEmpty()) {
            AdMixerLog.w("TrackingRepo", "[WARN] Tracking URL is null or empty. Skipping request.");
            return;
        }

        HttpRequestCommand cmd = new HttpRequestCommand(this.context, cmd2 -> {
            AdMixerLog.d("TrackingRepo", "   [CALLBACK] Tracking request completed.");
        });
        cmd.setUrl(url);
        cmd.execute();
    }

    public final void handlePostbackResponse(int attempt, String url, Command cmd) {
        // A null command or missing data leaves -1, which is treated as a network error and
        // retried.
        int code = -1;
        if (cmd != null) {
            Object data = cmd.getData();
            if (data instanceof AdResponse) {
                code = ((AdResponse) data).errorCode;
            } else if (data != null) {
                // Any response data that is not an AdResponse counts as delivered (code 0).
                code = 0;
            }
        }

        // For example, 204 succeeds, 503 or 3000 retries, and 404 gives up at once.
        boolean success = code == 0 || (code >= 200 && code < 300);
        if (success) {
            AdMixerLog.d("TrackingRepo", "   [CALLBACK] Reward callback delivered (attempt %d, code=%d).", attempt, code);
            return;
        }

        // -1, 3000, 5xx 외의 코드는 재시도하지 않음.
        boolean retryable = code == -1 || code == 3000 || (code >= 500 && code < 600);
        if (!retryable) {
            AdMixerLog.w("TrackingRepo", "[WARN] Reward callback rejected (code=%d) — not retryable.", code);
            return;
        }

        // Attempt 3 is final, so at most three requests are sent in total.
        if (attempt >= 3) {
            AdMixerLog.w("TrackingRepo", "[WARN] Reward callback failed after %d attempts (code=%d) — postback lost.", attempt, code);
            return;
        }

        // Attempt 1 waits 2000 ms and attempt 2 waits 8000 ms. Attempt 3 never reaches this line,
        // so the index stays in range.
        long delay = retryDelays[attempt - 1];
        AdMixerLog.w("TrackingRepo", "[WARN] Reward callback attempt %d failed (code=%d) — retrying in %d ms.", attempt, code, delay);
        final int nextAttempt = attempt + 1;
        // Each retry builds a fresh HttpRequestCommand through requestPostback after the delay on
        // the main handler.
        BaseCommand.getMainHandler().postDelayed(() -> requestPostback(nextAttempt, url), delay);
    }

}
