/*
 * Supplies the licence agreement screen: the title, accept and decline labels, and the agreement
 * text read from a raw resource. It records acceptance in settings and reports two settings flags
 * about how the text is rendered.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

open class EulaPresenter : AbstractPermissionPresenter() {

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    override val tittle: String
        get() = getString(R.string.tLicenseAgreement)

    override val description: String
        get() = AndroidUtils.readRawResource(context, R.raw.eula).trim { it <= ' ' }

    override val labelLeft: String
        get() = getString(R.string.tDecline)

    override val labelRight: String
        get() = getString(R.string.tAcceptWizzardButton)

    fun storeEula() {
        // Sets acceptance to true; nothing here ever writes false.
        settings.set(ESetting.EulaAccepted, true)
    }

    fun requiresWebViewForEula(): Boolean {
        // This flag and HtmlEula are read separately; how the screen combines them is up to the
        // caller.
        return settings.getBool(ESetting.EulaInWebView)
    }

    fun requiresHtmlEula(): Boolean {
        return settings.getBool(ESetting.HtmlEula)
    }

    override val logo: Int
        get() = R.drawable.ic_wizzard_terms
}
