/*
 * Builds the list of what's-new pages from three parallel resource arrays (drawables, titles and
 * descriptions), all read at the same index. Entries with an empty description are skipped, and
 * the first TELECOM_PAGES_SIZE entries appear only when the telecom feature is enabled. The
 * presenter also supplies a navigation bar contrast colour from settings, records that the
 * what's-new flow is complete, and bases the skip button on the page count.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.os.Build
import android.text.TextUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo

class WhatsNewPresenter : AbstractPresenter() {

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings


    /**
     * The number of leading array entries that belong to the telecom feature.
     */
    val TELECOM_PAGES_SIZE = 2

    fun getData(): MutableList<WhatsNewInfo> {
        val whatsNewInfoList: MutableList<WhatsNewInfo> = ArrayList()

        val drawables = resources.obtainTypedArray(R.array.whats_new_drawables)
        val names = context!!.resources.getStringArray(R.array.whats_new_title_array)
        val descriptions = context!!.resources.getStringArray(R.array.whats_new_description_array)
        // The description array drives the loop, so the title and drawable arrays must be at least
        // as long. Example: with four non-empty descriptions and telecom off, indices 0 and 1 are
        // skipped and two pages are returned.
        for (i in descriptions.indices) {
            val description = descriptions[i]
            if (!TextUtils.isEmpty(description)) {
                // The first pages are shown only if the telecom feature is enabled
                if (i < TELECOM_PAGES_SIZE) {
                    if (!isTelecomEnabled()) {
                        continue
                    }
                }
                val descriptionString = LocalString.getBrandedString(
                    context, description
                )
                val namesString = LocalString.getBrandedString(
                    context, names[i]
                )

                // getResourceId yields 0 when the drawable array has no resource at index i.
                whatsNewInfoList.add(
                    WhatsNewInfo(
                        drawables.getResourceId(i, 0),
                        namesString,
                        descriptionString, false
                    )
                )
            }
        }
        // The TypedArray is released after the loop and must not be read afterwards.
        drawables.recycle()
        return whatsNewInfoList
    }

    /**
     * Decodes the ColorNavBar setting string, then computes the colour that contrasts with it.
     */
    val navBarContrastColor: Int
        get() = Coloring.getContrastColor(
            Coloring.decodeColor(
                settings.getStr(
                    ESetting.ColorNavBar
                )
            )
        )

    fun storeWhatsNewSetting() {
        WizardManager.setWhatsNewComplete(context, settings)
    }

    /**
     * Rebuilds the whole list on each call; true only for two or more pages.
     */
    fun shouldShowSkipButton(): Boolean {
        return getData().size > SINGLE_PAGE
    }

    // Decides whether the telecom feature pages, the first entries in the xml arrays, are shown
    fun isTelecomEnabled(): Boolean {
        // Both conditions must hold: API level 26 or higher and the
        // FeatureTelecomFrameworkIntegration setting.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && BriaGraph.settings
            .getBool(
                ESetting.FeatureTelecomFrameworkIntegration
            )
    }

    companion object {
        private const val SINGLE_PAGE = 1
    }
}
