package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * The app's long-running service, which keeps the controllers alive. The running instance is
 * reachable through get() between its setInstance(this) and setInstance(null).
 */
public abstract class ControllersService extends Service {

    @Nullable
    private static volatile ControllersService sInstance;

    /** The running service, or null when none runs. */
    @Nullable
    public static ControllersService get() {
        return sInstance;
    }

    protected static void setInstance(@Nullable ControllersService service) {
        sInstance = service;
    }

    /** Nothing binds to this service; it is started. */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
