/*
 * Builds an explicit intent aimed at the descriptor's activity class. The action is set only when
 * it is non-null, so a null action leaves the intent without one.
 */
package com.lanvino.common.uiframework.activities;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Turns an activity descriptor into the intent that starts it.
 */
public class ActivityResolver {

    @NonNull
    public Intent resolve(@NonNull Context context, @NonNull IActivityEnum activity, @Nullable String action) {
        Intent intent = new Intent(context, activity.getActivityClass());
        if (action != null) {
            intent.setAction(action);
        }
        return intent;
    }
}
