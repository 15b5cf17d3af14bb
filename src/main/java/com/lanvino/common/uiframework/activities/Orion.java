/*
 * get() returns the Orion held by BriaGraph. Each showActivity call resolves the descriptor into
 * an intent through the ActivityResolver, adds any extras, and starts it from the given activity.
 * When finishCurrent is true, it then finishes that activity.
 */
package com.lanvino.common.uiframework.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;

/**
 * Starts activities by descriptor.
 */
public class Orion {

    private static final String TAG = "Orion";

    private final ActivityResolver mResolver;

    public Orion(@NonNull ActivityResolver resolver) {
        mResolver = resolver;
    }

    @NonNull
    public static Orion get() {
        return BriaGraph.INSTANCE.getOrion();
    }

    /**
     * Passes a null action, so the resolved intent carries no action.
     */
    public void showActivity(@NonNull Activity from, @NonNull IActivityEnum activity, @Nullable Bundle extras, boolean finishCurrent) {
        showActivity(from, activity, null, extras, finishCurrent);
    }

    /**
     * Starts the activity with the action and extras given, then finishes the current one when
     * asked.
     */
    public void showActivity(@NonNull Activity from, @NonNull IActivityEnum activity, @Nullable String action,
                             @Nullable Bundle extras, boolean finishCurrent) {
        Intent intent = mResolver.resolve(from, activity, action);
        // Null extras add nothing to the intent.
        if (extras != null) {
            intent.putExtras(extras);
        }
        Log.d(TAG, "Showing " + activity.name() + (finishCurrent ? ", finishing " + from.getClass().getSimpleName() : ""));
        from.startActivity(intent);
        // finish runs only after startActivity. With finishCurrent false, the calling activity
        // stays in the back stack below the new one.
        if (finishCurrent) {
            from.finish();
        }
    }
}
