package com.lanvino.common.util;

import android.os.SystemClock;

/** Measures time since the app process started (start() is called first thing in the application). */
public final class AppClock {

    private static volatile long sStartedAt = -1;

    private AppClock() {
    }

    public static void start() {
        if (sStartedAt < 0) {
            sStartedAt = SystemClock.elapsedRealtime();
        }
    }

    /** Milliseconds since start(); 0 before it. */
    public static long elapsed() {
        return sStartedAt < 0 ? 0 : SystemClock.elapsedRealtime() - sStartedAt;
    }
}
