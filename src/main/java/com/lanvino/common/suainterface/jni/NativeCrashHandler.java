package com.lanvino.common.suainterface.jni;

import com.lanvino.common.util.Log;

/**
 * The native crash handler of the SDK's native libraries. Those libraries are not part of this
 * build, so setting it up does nothing native.
 */
public final class NativeCrashHandler {

    private static final String TAG = "NativeCrashHandler";

    private NativeCrashHandler() {
    }

    public static void setUpBreakpad(String dumpPath) {
        Log.d(TAG, "setUpBreakpad - no native libraries; dumps would go to " + dumpPath);
    }
}
