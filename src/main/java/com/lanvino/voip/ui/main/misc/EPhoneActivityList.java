/*
 * Maps each activity descriptor to the activity class it starts; each constant holds one class,
 * fixed when the enum is loaded.
 */
package com.lanvino.voip.ui.main.misc;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.ptt.PttActivity;
import com.lanvino.voip.ui.wizard.WizardActivity;

/**
 * The activities of the phone that Orion starts by descriptor.
 */
public enum EPhoneActivityList implements IActivityEnum {

    CALL(CallActivity.class),

    LOGIN(LoginActivity.class),

    MAIN(MainActivity.class),

    PTT(PttActivity.class),

    WIZARD(WizardActivity.class);

    /**
     * One class per constant, never changed after construction.
     */
    private final Class<? extends Activity> mClass;

    EPhoneActivityList(Class<? extends Activity> activityClass) {
        mClass = activityClass;
    }

    @NonNull
    @Override
    public Class<? extends Activity> getActivityClass() {
        // Each constant passes a class literal, so this is never null, as @NonNull declares.
        return mClass;
    }
}
