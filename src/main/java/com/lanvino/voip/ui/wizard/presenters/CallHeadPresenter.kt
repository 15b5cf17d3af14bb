/*
 * Supplies the text and icon for the wizard screen about call heads. It writes the user's choices
 * into the shared settings.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

open class CallHeadPresenter : AbstractPermissionPresenter() {

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    override val tittle: String
        get() = getString(R.string.tCallHeadsTitle)

    override val description: String
        get() = LocalString.getExtStr(context, R.string.tCallHeadDescription)

    override val labelLeft: String
        get() = getString(R.string.tSkip)

    override val labelRight: String
        get() = getString(R.string.tShow)

    fun setUseCallHeads(value: Boolean) {
        // Stores the choice as given, so both true and false overwrite the setting.
        settings.set(ESetting.UseCallHeads, value)
    }

    fun storeNeverShowScreen(neverShowScreen: Boolean) {
        // Only a true value is written; false leaves any earlier value unchanged, so this method
        // never clears the flag.
        if (neverShowScreen)
            settings.set(ESetting.CallHeadNeverShow, true)
    }

    override val logo: Int
        get() = R.drawable.ic_wizzard_callheads
}
