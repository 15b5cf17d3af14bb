/*
 * The login activity. It places its screens in a shared wrapper layout and reports itself as the
 * LOGIN activity. It starts on the portrait login coordinator screen.
 */
package com.lanvino.voip.ui.login;

import androidx.annotation.NonNull;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl;

public class LoginActivity extends AbstractActivity {

    public static final String KEY_LOGGED_OUT = "KEY_LOGGED_OUT";

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_layout_wrapper_v2;
    }

    @Override
    public @NonNull
    IActivityEnum getDescriptor() {
        return EPhoneActivityList.LOGIN;
    }

    @Override
    public @NonNull IScreenBranding getScreenBranding() {
        // Anonymous subclass: brand returns each screen descriptor exactly as given, so login
        // screens skip any descriptor swap that ScreenBrandingImpl would otherwise apply.
        return new ScreenBrandingImpl(this, BriaGraph.INSTANCE.getSettings()) {
            @Override
            public @NonNull IScreenEnum brand(@NonNull IScreenEnum descriptor) {
                return descriptor;
            }
        };
    }

    @Override
    protected @NonNull IScreenEnum determineCoordinatorDescriptor() {

        // The same coordinator is returned every time, whatever the device orientation.
        return ELoginScreenList.LOGIN_PORTRAIT_COORDINATOR;
    }
}
