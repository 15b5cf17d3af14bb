package com.lanvino.common.util;

/**
 * Writes straight to android.util.Log, for the time before the app's {@link Log} is set up.
 */
public final class AndroidLog {

    private AndroidLog() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }
}
