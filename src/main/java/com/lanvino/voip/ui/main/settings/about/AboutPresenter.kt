/*
 * Builds the version line for the about screen: the localized version label, a space, then the
 * version that Utils.Build reports.
 */
package com.lanvino.voip.ui.main.settings.about

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.Utils
import com.lanvino.voip.R

/** Gives the about screen the app's version. */
class AboutPresenter : AbstractPresenter() {

    val versionName: String
        get() = getString(R.string.tVersion) + " " + Utils.Build.getVersion(context)
}
