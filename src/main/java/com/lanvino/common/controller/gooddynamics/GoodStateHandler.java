package com.lanvino.common.controller.gooddynamics;

import androidx.annotation.NonNull;

/**
 * The state of the app under mobile device management. This build has no management library, so
 * the app is always authorized.
 */
public final class GoodStateHandler {

    public enum EGoodAppState {
        NotAuthorized,
        Authorized,
        Locked
    }

    private static final GoodStateHandler sInstance = new GoodStateHandler();

    private GoodStateHandler() {
    }

    @NonNull
    public static GoodStateHandler get() {
        return sInstance;
    }

    @NonNull
    public EGoodAppState getAppState() {
        return EGoodAppState.Authorized;
    }
}
