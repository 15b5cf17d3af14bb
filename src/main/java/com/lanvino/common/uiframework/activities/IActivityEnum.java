package com.lanvino.common.uiframework.activities;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Names an activity that Orion can start. name() matches Enum's own method, so an enum implements
 * it for free.
 */
public interface IActivityEnum {

    @NonNull
    Class<? extends Activity> getActivityClass();

    String name();
}
