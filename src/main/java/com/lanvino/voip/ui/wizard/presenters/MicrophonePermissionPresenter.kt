/*
 * Supplies the text and icon for the wizard screen about the microphone permission. It stores the
 * user's request not to see the screen again.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

open class MicrophonePermissionPresenter : AbstractPermissionPresenter() {

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    override val tittle: String
        get() = getString(R.string.tMicrophonePermission)

    override val description: String
        get() = LocalString.getExtStr(context, R.string.tMicrophonePermissionDesc)

    override val labelLeft: String
        get() = getString(R.string.tSkip)

    override val labelRight: String
        get() = getString(R.string.tShow)

    fun storeNeverShowScreen(value: Boolean) {
        // Only true is persisted; false keeps whatever value the setting already had.
        if (value)
            settings.set(ESetting.MicrophonePermissionNeverShow, true)
    }

    override val logo: Int
        get() = R.drawable.ic_wizzard_mic
}
