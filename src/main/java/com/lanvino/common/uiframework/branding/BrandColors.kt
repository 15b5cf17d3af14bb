/*
 * Gives the brand tint as a color int, decoding the stored setting string again on every read so
 * that changes to the setting are picked up.
 */
package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

class BrandColors(
    private val settings: ISettingsReader<ESetting>
) {

    val colorBrandTint: Int
        get() = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint))
}
