package com.lanvino.common.controller.phone.telecom;

import com.lanvino.common.util.Log;

/**
 * Log of the telecom integration; every line is tagged "Telecom" before the class tag, and dv is
 * the verbose trace of the system callbacks.
 */
public final class TelecomLog {

    private static final String PREFIX = "Telecom/";

    private TelecomLog() {
    }

    public static void dv(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
