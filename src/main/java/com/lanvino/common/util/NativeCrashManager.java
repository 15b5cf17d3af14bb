package com.lanvino.common.util;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Reports of crashes in native code. The SDK's native libraries are not part of this build, so
 * there are no native crashes: these entry points do nothing native.
 */
public final class NativeCrashManager {

    private static final String TAG = "NativeCrashManager";

    private NativeCrashManager() {
    }

    public static void initFromContext(@NonNull Context context) {
        Log.d(TAG, "initFromContext - no native code in this build");
    }

    public static boolean checkIfCrashed() {
        return false;
    }

    public static void saveSystemLog(@NonNull Context context) {
        Log.d(TAG, "saveSystemLog - nothing to save");
    }
}
