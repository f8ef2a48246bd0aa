/*
 * Opens a URL through an ACTION_VIEW intent in a new task. For URLs starting with http, it first
 * sends the intent to the first installed package named in preferredPackages. If nothing started,
 * it targets the first activity the package manager resolves. The method returns false when an
 * exception escapes or no activity matched.
 */
package com.mitetix.admixerssp.common.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mitetix.admixerssp.common.AdMixerLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class UrlOpener {
    /**
     * A raw static list shared by every caller and empty after class loading; entries are cast to
     * String when read.
     */
    public static ArrayList preferredPackages;

    public static boolean openUrl(Context context, String url) {
        AdMixerLog.d("Opening Url : "+url);

        // A URL with no colon anywhere is treated as schemeless and gets an http prefix.
        if (!url.contains(":")) {
            url = "http://" + url;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean started = false;

            try {
                if (!preferredPackages.isEmpty() && url.startsWith("http")) {
                    Iterator iter = preferredPackages.iterator();

                    while( iter.hasNext() ) {
                        String packageName = (String)iter.next();
                        // The started check limits the launch to the first installed package;
                        // later entries are passed over.
                        if (!started && isPackageInstalled(context, packageName)) {
                            intent.setPackage(packageName);
                            AdMixerLog.d("Opening packageName :"+packageName);
                            context.startActivity(intent);
                            started = true;
                        }
                    }
                }
            } catch (Exception e) {
                AdMixerLog.w("Internal Landing Error");
                // On failure the intent is rebuilt without a package, and the fallback below runs
                // if nothing started.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (!started) {

                List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);
                if (!resolveInfo.isEmpty()) {
                    intent.setClassName(resolveInfo.get(0).activityInfo.packageName, resolveInfo.get(0).activityInfo.name);
                    AdMixerLog.d("Opening packageName :" + resolveInfo.get(0).activityInfo.packageName);
                    context.startActivity(intent);
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    static {
        preferredPackages = new ArrayList();
    }
}
