package com.lanvino.common.mdm.gd;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodAppEventListenerWrapper;

import java.util.Collections;
import java.util.Map;

/**
 * The mobile device management library as the app calls it. This is the build without device
 * management: no policy or configuration is ever pushed, so both are empty, and no event arrives.
 */
public final class GoodLibraryWrapper {

    @Nullable private static IGoodAppEventListenerWrapper sAppEventListener;
    @Nullable private static GoodServiceListener sServiceListener;

    private GoodLibraryWrapper() {
    }

    public static void setGDAppEventListener(@Nullable IGoodAppEventListenerWrapper listener) {
        sAppEventListener = listener;
    }

    public static void setServiceClientListener(@Nullable GoodServiceListener listener) {
        sServiceListener = listener;
    }

    @NonNull
    public static Map<String, Object> getApplicationPolicy() {
        return Collections.emptyMap();
    }

    @NonNull
    public static Map<String, Object> getApplicationConfig() {
        return Collections.emptyMap();
    }

    /** Without device management there is no authorization screen to put in front of the activity. */
    public static void startGdFragment(@NonNull Activity activity) {
    }
}
