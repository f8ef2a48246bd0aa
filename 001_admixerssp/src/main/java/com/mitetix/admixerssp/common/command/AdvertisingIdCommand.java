package com.mitetix.admixerssp.common.command;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.support.CommandCallback;
import com.mitetix.admixerssp.support.CommonUtils;

import java.lang.ref.WeakReference;

/**
 * Reads the advertising id and its limit-ad-tracking flag from Play services off the main thread
 * and stores them through CommonUtils.persistAdId. Without Play services it ends with no id.
 */
public class AdvertisingIdCommand extends BaseCommand {
    private final Context context;

    public AdvertisingIdCommand(Context context, CommandCallback listener) {
        this.context = context.getApplicationContext();
        if (listener != null) {
            this.onCommandCompletedListenerRef = new WeakReference<>(listener);
        }
    }

    @Override
    public void handleCommand() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null && info.getId() != null) {
                CommonUtils.persistAdId(context, info.getId(), info.isLimitAdTrackingEnabled());
                setData(info.getId());
            }
        } catch (Throwable e) {
            AdMixerLog.w("AdvertisingIdCommand", "No advertising id: %s", String.valueOf(e.getMessage()));
        }
        super.handleCommand();
    }
}
