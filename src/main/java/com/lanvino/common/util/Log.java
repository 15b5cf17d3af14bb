package com.lanvino.common.util;

import com.lanvino.common.BuildConfig;

/**
 * The app's log. Every line goes to android.util.Log while the logcat destination is on; other
 * destinations (such as the secure container's log) are only recorded here.
 */
public final class Log {

    public static final int DESTINATION_LOGCAT = 1;

    private static volatile int sDestinations = DESTINATION_LOGCAT;

    private Log() {
    }

    public static void addDestination(int destination) {
        sDestinations |= destination;
    }

    public static boolean isLoggingEnabled() {
        return sDestinations != 0;
    }

    private static boolean toLogcat() {
        return (sDestinations & DESTINATION_LOGCAT) != 0;
    }

    public static void v(String tag, String msg) {
        if (toLogcat()) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg, Throwable t) {
        if (toLogcat()) android.util.Log.v(tag, String.valueOf(msg), t);
    }

    public static void d(String tag, String msg) {
        if (toLogcat()) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable t) {
        if (toLogcat()) android.util.Log.d(tag, String.valueOf(msg), t);
    }

    public static void i(String tag, String msg) {
        if (toLogcat()) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, Throwable t) {
        if (toLogcat()) android.util.Log.i(tag, String.valueOf(msg), t);
    }

    public static void w(String tag, String msg) {
        if (toLogcat()) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable t) {
        if (toLogcat()) android.util.Log.w(tag, String.valueOf(msg), t);
    }

    public static void w(String tag, Throwable t) {
        if (toLogcat()) android.util.Log.w(tag, t);
    }

    /**
     * Logs an error with only the place it happened.
     */
    public static void e(String tag) {
        if (toLogcat()) android.util.Log.e(tag, "error at " + getCallerStackStr(1));
    }

    public static void e(String tag, String msg) {
        if (toLogcat()) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (toLogcat()) android.util.Log.e(tag, String.valueOf(msg), t);
    }

    public static void e(String tag, Throwable t) {
        if (toLogcat()) android.util.Log.e(tag, "", t);
    }

    /**
     * Logs an error and reports it through {@link CrashInDebug}.
     */
    public static void fail(String tag, String msg) {
        e(tag, msg);
        CrashInDebug.with(tag, msg);
    }

    public static void fail(String tag, String msg, Throwable t) {
        e(tag, msg, t);
        CrashInDebug.with(tag, msg, t);
    }

    /**
     * Logs only in debug builds.
     */
    public static void inDebug(String tag, String msg) {
        if (BuildConfig.DEBUG) d(tag, msg);
    }

    /**
     * Logs the method that called trace, with the class and line.
     */
    public static void trace(String tag) {
        d(tag, "trace: " + getCallerStackStr(1));
    }

    /**
     * The callers of the method that calls this one, up to depth frames, one per line.
     */
    public static String getCallerStackStr(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // 0 is this method, 1 the method that asks; its callers start at 2.
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < stack.length && i < depth + 2; i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(stack[i].toString());
        }
        return sb.toString();
    }
}
