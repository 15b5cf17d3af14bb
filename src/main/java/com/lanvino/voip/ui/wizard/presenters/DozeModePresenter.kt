/*
 * Supplies the title, description, button labels and icon for the wizard screen about battery
 * optimizations. It can record in settings that the screen should not be shown again.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

open class DozeModePresenter : AbstractPermissionPresenter() {

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    override val tittle: String
        get() = getString(R.string.tBatteryOptimizations)

    override val description: String
        get() = LocalString.getExtStr(context, R.string.tDozeModeDescription)

    override val labelLeft: String
        get() = getString(R.string.tSkip)

    override val labelRight: String
        get() = getString(R.string.tShow)

    fun storeNeverShowScreen(neverShowScreen: Boolean) {
        // Only true is written; passing false leaves the stored flag as it was, so this never
        // resets it.
        if (neverShowScreen)
            settings.set(ESetting.DozeModeNeverShow, true)
    }

    override val logo: Int
        get() = R.drawable.ic_wizzard_doze
}
