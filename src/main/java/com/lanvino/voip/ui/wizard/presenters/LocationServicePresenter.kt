/*
 * Supplies the title, description, labels and icon for the wizard screen about location services.
 * It can write a do-not-show-again flag into settings, and it shares its button layout rules with
 * the base class.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class LocationServicePresenter : AbstractPermissionPresenter() {

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    override val tittle: String
        get() = getString(R.string.tLocationServices)

    override val description: String
        get() = LocalString.getExtStr(context, R.string.tLocationServicesDescription)

    override val labelLeft: String
        get() = getString(R.string.tSkip)

    override val labelRight: String
        get() = getString(R.string.tShow)

    fun storeNeverShowScreen(neverShowScreen: Boolean) {
        // Writes only when true, so calling with false never clears an earlier opt-out.
        if (neverShowScreen)
            settings.set(ESetting.LocationServiceNeverShow, true)
    }

    override val logo: Int
        get() = R.drawable.ic_wizzard_location
}
