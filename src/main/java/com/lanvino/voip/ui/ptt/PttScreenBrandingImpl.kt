/*
 * Passes every screen enum through unchanged, so screens under this branding keep their unbranded
 * identity.
 */
package com.lanvino.voip.ui.ptt

import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum

/**
 * Screens Branding common implementation.
 */
internal class PttScreenBrandingImpl : IScreenBranding {

    override fun brand(screenEnum: IScreenEnum): IScreenEnum {
        return screenEnum
    }
}
