/*
 * Supplies the data-collection page's strings and logo and writes the user's answer into settings:
 * one flag marks the page as done and another records whether anonymous usage data may be shared.
 */
package com.lanvino.voip.ui.wizard.screens

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.presenters.AbstractPermissionPresenter

class DataCollectionPresenter : AbstractPermissionPresenter() {

	/**
	 * Read through BriaGraph on each access rather than held in a field.
	 */
	private val settings: ISettings<ESetting>
		get() = BriaGraph.settings

	override val tittle: String
		get() = getString(R.string.tDataCollectionTittle)

	override val description: String
		get() = getString(R.string.tDataCollectionDesc)

	override val labelLeft: String
		get() = getString(R.string.tDecline)

	override val labelRight: String
		get() = getString(R.string.tAccept)

	override val logo: Int
		get() = R.drawable.ic_wizzard_data_collection

	fun storeCompleteDataCollection() {
		settings.set(ESetting.DataCollectionScreenComplete, true)
	}

	fun storeBIAnalyticsTracking(isTracking: Boolean) {
		settings.set(ESetting.ShareAnonymousUsageData, isTracking)
	}
}
