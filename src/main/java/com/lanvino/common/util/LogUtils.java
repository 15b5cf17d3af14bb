package com.lanvino.common.util;

/** Debug logging under a tag or under the class name of an object. */
public final class LogUtils {

    private LogUtils() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(Object source, String message) {
        Log.d(source == null ? "null" : source.getClass().getSimpleName(), message);
    }
}
