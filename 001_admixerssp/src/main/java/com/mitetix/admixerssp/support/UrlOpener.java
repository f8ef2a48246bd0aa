/*
 * Opens a URL outside the app with an ACTION_VIEW intent. Input is normalized to https when it has
 * no scheme, then checked by UrlUtils.isHttpUrl. Allowed packages are tried before the system is
 * asked to resolve the intent, and failures are logged instead of thrown.
 */
package com.mitetix.admixerssp.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mitetix.admixerssp.common.AdMixerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a URL with ACTION_VIEW. It tries allowedPackages in list order first, then the first
 * activity that resolves the intent. Returns false on empty or non-http input, when no activity
 * resolves it, or when starting an activity fails.
 */
public abstract class UrlOpener {
    /**
     * A mutable static list shared by every caller. Its order decides which installed app wins,
     * because the loop stops starting activities after the first success.
     */
    public static final ArrayList<String> allowedPackages = new ArrayList<>();

    public static boolean openUrl(Context context, String url) {
        if (url == null || url.isEmpty()) return false;

        AdMixerLog.d("Opening Url : " + url);

        if (!url.contains(":")) url = "https://" + url;

        if (!UrlUtils.isHttpUrl(url)) {
            AdMixerLog.w("AdConfig", "Blocked URL with unsafe scheme: " + url);
            return false;
        }

        Intent intent;

        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            AdMixerLog.w(e);
            return false;
        }

        boolean appOpened = false;

        try {
            // With no allowed packages, control goes straight to the resolver path below.
            if (allowedPackages.isEmpty() || !url.startsWith("http")) {
                // Skip package loop
            } else {
                for (String pkgName : allowedPackages) {
                    if (!appOpened) {
                        PackageManager pm = context.getPackageManager();
                        boolean appInstalled;
                        try {
                            // getPackageInfo is only a presence check; its result is discarded,
                            // and NameNotFoundException means the package is absent.
                            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
                            appInstalled = true;
                        } catch (PackageManager.NameNotFoundException e) {
                            appInstalled = false;
                        }

                        if (appInstalled) {
                            // setPackage limits the intent to this app, so the system picks one of
                            // its activities.
                            intent.setPackage(pkgName);
                            AdMixerLog.d("Opening packageName :" + pkgName);
                            context.startActivity(intent);
                            appOpened = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached when startActivity or a package lookup throws. The intent is rebuilt without
            // the package set by the loop, so the resolver below is not restricted to the app that
            // failed.
            try {
                AdMixerLog.w("Internal Landing Error");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e1) {
                AdMixerLog.w(e1);
                return false;
            }
        }

        if (appOpened) return true;

        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 returns every activity that can handle the intent; the first one is used.
            List<ResolveInfo> appInfo = pm.queryIntentActivities(intent, 0);

            // When nothing resolves, no activity is started and the method returns false.
            if (!appInfo.isEmpty()) {
                // Setting the class name makes the intent explicit, so the chosen activity is
                // started directly.
                intent.setClassName(appInfo.get(0).activityInfo.packageName, appInfo.get(0).activityInfo.name);
                AdMixerLog.d("Opening packageName :" + appInfo.get(0).activityInfo.packageName);
                context.startActivity(intent);
            } else {
                return false;
            }
        } catch (Exception e) {
            AdMixerLog.w(e);
            return false;
        }

        return true;
    }
}
