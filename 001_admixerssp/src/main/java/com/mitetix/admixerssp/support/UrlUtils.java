/*
 * Two string helpers: a case-insensitive check for an http or https scheme, and UTF-8
 * form-encoding of a whole string.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixerLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/** URL 검사 및 인코딩 유틸 */
public abstract class UrlUtils {

    public static boolean isHttpUrl(String urlPath) {
        if (urlPath == null || urlPath.isEmpty()) return false;
        String lower = urlPath.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static String encodeUrl(String url) {
        // Null or empty input and an encoding failure both return an empty string; URLEncoder
        // turns spaces into +, so the result fits query values rather than whole URLs.
        if (url == null || url.isEmpty()) return "";
        String encodedUrl = "";
        try {
            encodedUrl = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AdMixerLog.e(e.getMessage());
        }
        return encodedUrl;
    }
}
