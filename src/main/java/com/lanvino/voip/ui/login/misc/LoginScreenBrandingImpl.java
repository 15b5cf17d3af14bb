/*
 * Screen branding for the login flow that maps every requested screen to itself, so branding never
 * substitutes another screen here.
 */
package com.lanvino.voip.ui.login.misc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.screens.AbstractScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;

public class LoginScreenBrandingImpl extends AbstractScreenBranding {


    public LoginScreenBrandingImpl(@NonNull Context context, ISettingsReader<ESetting> settings) {
        super(context, settings);
    }

    @NonNull
    @Override
    public IScreenEnum brand(@NonNull IScreenEnum screenEnum) {
        // Identity mapping: the argument is returned unchanged.
        return screenEnum;
    }
}
