/*
 * Supplies the pages for the subscription intro screen as layout ids through a simple data
 * provider, and can mark the licence as accepted in settings.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.voip.R

class SubscriptionIntroPresenter : AbstractPresenter() {

    val pagesDataProvider: ISimpleDataProvider<Int> = object : ISimpleDataProvider<Int> {
            // The count of 1 matches the single position handled in getItemAt.
            override fun getItemsCount(): Int = 1

            override fun getItemAt(position: Int): Int? {
                // Position 0 maps to the first page's layout; any other position gives null.
                when (position) {
                    0 -> return R.layout.subscription_intro_page1
                    else -> return null
                }
            }

            // Left empty because the provider holds no state to release.
            override fun clean() {

            }
        }

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    fun setEulaAccepted() {
        settings.set(ESetting.EulaAccepted, true)
    }
}
