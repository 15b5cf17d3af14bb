package com.lanvino.voip.ui.main.misc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.screens.AbstractScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * Branding of the main screens: with the Genband feature, contacts are edited on the Genband
 * form, which also edits friends; every other screen is shown as it is asked for.
 */
public class ScreenBrandingImpl extends AbstractScreenBranding {

    public ScreenBrandingImpl(@NonNull Context context, ISettingsReader<ESetting> settings) {
        super(context, settings);
    }

    @NonNull
    @Override
    public IScreenEnum brand(@NonNull IScreenEnum screenEnum) {
        if (screenEnum == EScreenList.CONTACT_EDIT && mSettings.getBool(ESetting.FeatureGenband)) {
            return EScreenList.GENBAND_CONTACT_EDIT;
        }
        return screenEnum;
    }
}
