/*
 * Labels the active connection with a short string and checks whether any usable transport is up.
 * On API 23+ both public methods inspect the active network's capabilities, while older releases
 * fall back to NetworkInfo. getNetworkType hands cellular links to getMobileNetworkType. That
 * method maps the telephony data network type to a generation label, defaulting to 3G whenever the
 * type is unknown or cannot be read.
 */
package com.mitetix.admixerssp.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.mitetix.admixerssp.common.AdMixerLog;

public abstract class NetworkUtils {
    /** Returns: "WIFI", "2G", "3G", "4G", "5G", permission, or '-' */
    public static String getNetworkType(Context context) {
        // Default label, returned when there is no connectivity service, no active network, or a
        // transport that is neither Wi-Fi nor cellular, such as Ethernet.
        String result = "-";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return result;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.net.Network activeNetwork = cm.getActiveNetwork();
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                if (caps == null) {
                    return result;
                }

                // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular transports
                // is labelled WIFI.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    result = "WIFI";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    result = getMobileNetworkType(context);
                }
            } else {
                android.net.NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                if (activeNetworkInfo == null) {
                    return result;
                }
                // A network that exists but is not yet connected is treated as no network.
                if (!activeNetworkInfo.isConnected()) {
                    return result;
                }

                int type = activeNetworkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    result = "WIFI";
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    result = getMobileNetworkType(context);
                }
            }
        } catch (Exception e) {
            // Any exception here, whatever its cause, is logged as a missing ACCESS_NETWORK_STATE
            // permission and yields the label permission.
            AdMixerLog.w("NetworkUtils", "Permission denied: ACCESS_NETWORK_STATE is required.");
            result = "permission";
        }
        return result;
    }

    public static String getMobileNetworkType(Context context) {
        // 3G is the fallback for a missing telephony service, a missing READ_PHONE_STATE grant,
        // and any network type not listed in the switch, including unknown.
        String cellularType = "3G";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return cellularType;

        // Reading the data network type requires READ_PHONE_STATE, so without it the fallback is
        // returned before any telephony query.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return cellularType;
        }

        int networkType;
        // getDataNetworkType (API 24+) reports the type of the data connection; older releases use
        // getNetworkType instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkType = tm.getDataNetworkType();
        } else {
            networkType = tm.getNetworkType();
        }

        // Example: LTE maps to 4G and NR to 5G, IWLAN (cellular service over Wi-Fi) is also
        // reported as 4G, while HSPAP and TD_SCDMA stay 3G.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:    // 7
            case TelephonyManager.NETWORK_TYPE_CDMA:     // 4
            case TelephonyManager.NETWORK_TYPE_EDGE:     // 2
            case TelephonyManager.NETWORK_TYPE_GSM:      // 16
            case TelephonyManager.NETWORK_TYPE_GPRS:     // 1
            case TelephonyManager.NETWORK_TYPE_IDEN:     // 11
                cellularType = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:        // 5
            case TelephonyManager.NETWORK_TYPE_EVDO_A:        // 6
            case TelephonyManager.NETWORK_TYPE_HSDPA:         // 8
            case TelephonyManager.NETWORK_TYPE_HSPA:          // 10
            case TelephonyManager.NETWORK_TYPE_UMTS:          // 3
                cellularType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:         // 15
                cellularType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:   // 13
                cellularType = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:  // 17
                cellularType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:     // 18
                cellularType = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:        // 20 (5G)
                cellularType = "5G";
                break;
        }

        return cellularType;
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (caps == null) {
                    return false;
                }
                // Only Wi-Fi, cellular and Ethernet count as connected; an active network with
                // none of these transports returns false.
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            } else {
                android.net.NetworkInfo active = cm.getActiveNetworkInfo();
                return active != null && active.isConnected();
            }

        } catch (Exception e) {
            // Unlike getNetworkType, a failure here logs at error level and reports no connection.
            AdMixerLog.e("NetworkUtils", "Need ACCESS_NETWORK_STATE Permission");
            return false;
        }
    }
}
