/*
 * Routes SDK logging through static wrappers around android.util.Log, filtered by one shared
 * level. Each public level method first checks isLoggable. Then print builds the tag from the SDK
 * version plus an optional suffix, formats the message, appends any stack trace and masks
 * advertising identifiers with sanitizeForLog. Finally it writes the text with Log.println.
 * setLogLevel changes the level for all later calls, and sanitizeForLog is public so callers can
 * mask their own strings.
 */
package com.mitetix.admixerssp.common;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Pattern;

public class AdMixerLog {

    /**
     * Priorities mirror android.util.Log's values, so comparing them orders levels from VERBOSE up
     * to ASSERT; NONE uses 0 and isLoggable treats it as logging switched off, not as the lowest
     * level.
     */
    public enum LogLevel {
        NONE(0),
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        ASSERT(Log.ASSERT);

        public final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    /**
     * Shared by every call; with the WARN default, only w, e and wtf output appears until
     * setLogLevel changes it.
     */
    private static LogLevel logLevel = LogLevel.WARN;

    private static final String REDACTED = "***";
    /**
     * Group 1 keeps the label (media key, gaid, advertising id, adid or ifa, any case, not inside
     * a longer word), its = or : separator and an optional quote or opening bracket; group 2 is
     * the value up to the next space, comma, semicolon, ampersand, bracket, brace, parenthesis or
     * quote. So "gaid=abcd-1234, x" becomes "gaid=***, x" and "media_key: [k1]" becomes
     * "media_key: [***]".
     */
    private static final Pattern SENSITIVE_LABEL_PATTERN = Pattern.compile(
            "(?i)(?<![a-z0-9_])((?:media[_ -]?key|gaid|advertising[_ -]?id(?:[_ -]?info)?|adid|ifa)"
                    + "(?![a-z0-9_])[\\\"']?\\s*(?:=|:)\\s*[\\\"']?\\[?)([^\\s,;&\\]\\[}\\)\\\"']+)");

    private static final String TAG = "AdMixerSDK::" + Constants.VERSION_NAME;

    private AdMixerLog() {
    }

    public static void setLogLevel(@NonNull LogLevel level) {
        logLevel = level;
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Example: at the default WARN (priority 5), a DEBUG call (3) is dropped and an ERROR call (6)
     * passes; with NONE set, nothing passes.
     */
    public static boolean isLoggable(LogLevel level) {
        return logLevel != LogLevel.NONE && logLevel.priority <= level.priority;
    }

    /**
     * In the one-argument overloads the argument is the message, not a tag suffix, so it is
     * printed under the base tag.
     */
    public static void v(String tag) {
        if (isLoggable(LogLevel.VERBOSE)) {
            print(Log.VERBOSE, null, tag, null);
        }
    }

    public static void v(String tag, String msg) {
        if (isLoggable(LogLevel.VERBOSE)) {
            print(Log.VERBOSE, tag, msg, null);
        }
    }

    public static void v(String tag, String msg, Object... args) {
        if (isLoggable(LogLevel.VERBOSE)) {
            print(Log.VERBOSE, tag, msg, null, args);
        }
    }

    public static void d(String tag) {
        if (isLoggable(LogLevel.DEBUG)) {
            print(Log.DEBUG, null, tag, null);
        }
    }

    public static void d(String tag, String msg) {
        if (isLoggable(LogLevel.DEBUG)) {
            print(Log.DEBUG, tag, msg, null);
        }
    }

    public static void d(String tag, String msg, Object... args) {
        if (isLoggable(LogLevel.DEBUG)) {
            print(Log.DEBUG, tag, msg, null, args);
        }
    }

    public static void i(String tag) {
        if (isLoggable(LogLevel.INFO)) {
            print(Log.INFO, null, tag, null);
        }
    }

    public static void i(String tag, String msg) {
        if (isLoggable(LogLevel.INFO)) {
            print(Log.INFO, tag, msg, null);
        }
    }

    public static void i(String tag, String msg, Object... args) {
        if (isLoggable(LogLevel.INFO)) {
            print(Log.INFO, tag, msg, null, args);
        }
    }

    public static void w(String tag) {
        if (isLoggable(LogLevel.WARN)) {
            print(Log.WARN, null, tag, null);
        }
    }

    public static void w(String tag, String msg) {
        if (isLoggable(LogLevel.WARN)) {
            print(Log.WARN, tag, msg, null);
        }
    }

    public static void w(String tag, String msg, Object... args) {
        if (isLoggable(LogLevel.WARN)) {
            print(Log.WARN, tag, msg, null, args);
        }
    }

    /**
     * With no message the printed text is only the stack trace; a null throwable yields empty
     * text, so nothing is written.
     */
    public static void w(@Nullable Throwable t) {
        if (isLoggable(LogLevel.WARN)) {
            print(Log.WARN, null, null, t);
        }
    }

    public static void w(String tag, @Nullable Throwable t) {
        if (isLoggable(LogLevel.WARN)) {
            print(Log.WARN, tag, null, t);
        }
    }

    public static void e(String tag) {
        if (isLoggable(LogLevel.ERROR)) {
            print(Log.ERROR, null, tag, null);
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable(LogLevel.ERROR)) {
            print(Log.ERROR, tag, msg, null);
        }
    }

    public static void e(String tag, String msg, Object... args) {
        if (isLoggable(LogLevel.ERROR)) {
            print(Log.ERROR, tag, msg, null, args);
        }
    }

    public static void e(@Nullable Throwable t) {
        if (isLoggable(LogLevel.ERROR)) {
            print(Log.ERROR, null, null, t);
        }
    }

    public static void e(String tag, @Nullable Throwable t) {
        if (isLoggable(LogLevel.ERROR)) {
            print(Log.ERROR, tag, null, t);
        }
    }

    public static void e(String tag, String msg, @Nullable Throwable t, Object... args) {
        if (isLoggable(LogLevel.ERROR)) {
            print(Log.ERROR, tag, msg, t, args);
        }
    }

    public static void wtf(String tag) {
        if (isLoggable(LogLevel.ASSERT)) {
            print(Log.ASSERT, null, tag, null);
        }
    }

    public static void wtf(String tag, String msg) {
        if (isLoggable(LogLevel.ASSERT)) {
            print(Log.ASSERT, tag, msg, null);
        }
    }

    private static void print(
            int priority,
            @Nullable String name,
            @Nullable String msg,
            @Nullable Throwable t,
            Object... args) {
        // E.g. name "Banner" gives "AdMixerSDK::2.2.0::Banner"; a null or empty name leaves the
        // base tag.
        String tag = (name == null || name.isEmpty()) ? TAG : TAG + "::" + name;
        String message = msg == null ? "" : format(msg, args);
        if (t != null) {
            message += (message.isEmpty() ? "" : "\n") + Log.getStackTraceString(t);
        }
        // Sanitizing runs after the stack trace is appended, so identifiers inside exception
        // messages are masked too.
        message = sanitizeForLog(message);
        if (!message.isEmpty()) {
            Log.println(priority, tag, message);
        }
    }

    @NonNull
    public static String sanitizeForLog(@Nullable String message) {
        if (message == null || message.isEmpty()) return message == null ? "" : message;
        return SENSITIVE_LABEL_PATTERN.matcher(message).replaceAll("$1" + REDACTED);
    }

    @NonNull
    private static String format(@NonNull String msg, Object... args) {
        // With no arguments the text is used verbatim, so a lone % cannot throw; if formatting
        // fails, e.g. %d paired with a String, the unformatted template is returned. Locale.US
        // keeps number formatting the same on every device.
        if (args == null || args.length == 0) return msg;
        try {
            return String.format(Locale.US, msg, args);
        } catch (Exception ignored) {
            return msg;
        }
    }
}
