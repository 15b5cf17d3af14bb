package com.lanvino.voip.ui.main.misc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.screens.AbstractScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * Branding of the main screens. This build has no branded variant of any screen, so each screen
 * is shown as it is asked for.
 */
public class ScreenBrandingImpl extends AbstractScreenBranding {

    public ScreenBrandingImpl(@NonNull Context context, ISettingsReader<ESetting> settings) {
        super(context, settings);
    }

    @NonNull
    @Override
    public IScreenEnum brand(@NonNull IScreenEnum screenEnum) {
        return screenEnum;
    }
}
