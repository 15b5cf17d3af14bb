package com.lanvino.common.uiframework.helpers;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.ScreenManager;

/**
 * Turns an intent delivered to an activity into navigation of its coordinator.
 */
public abstract class AbstractIntentHandler {

    private final Activity mOwner;
    private final ScreenManager mManager;
    private final ICoordinator mCoordinator;

    public AbstractIntentHandler(@NonNull Activity owner, @NonNull ScreenManager manager, @NonNull ICoordinator coordinator) {
        mOwner = owner;
        mManager = manager;
        mCoordinator = coordinator;
    }

    /**
     * True when the intent was handled and must not be handled again.
     */
    public abstract boolean handle(@NonNull Intent intent);

    @NonNull
    public Activity getActivity() {
        return mOwner;
    }

    @NonNull
    public ScreenManager getManager() {
        return mManager;
    }

    public ICoordinator getCoordinator() {
        return mCoordinator;
    }
}
