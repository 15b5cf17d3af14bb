/*
 * Consent page for sharing anonymous usage data. It hides the checkbox and enlarges the logo. Any
 * click records the answer and marks the page complete, then either dismisses the holding dialog
 * or advances the wizard, depending on a flag read from the bundle.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MainThread
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

@Layout(R.layout.wizard_permission_layout)
class DataCollectionScreen<Presenter : DataCollectionPresenter> : AbstractPermissionScreen<Presenter>() {
	/**
	 * Stays false unless the bundle given to onCreate carries
	 * DATA_COLLECTION_FROM_MAIN_COORDINATOR; a null bundle leaves it false.
	 */
	private var isFromMainCoordinator: Boolean = false

	override fun getPresenterClass(): Class<Presenter> {
		return DataCollectionPresenter::class.java as Class<Presenter>
	}

	override fun onCreate(aSavedInstanceState: Bundle?) {
		super.onCreate(aSavedInstanceState)

		parseBundle(aSavedInstanceState)
		mCheckBox!!.visibility = View.GONE
		updateLogo()
	}

	private fun parseBundle(aSavedInstanceState: Bundle?) {
		if (aSavedInstanceState != null && aSavedInstanceState.containsKey("DATA_COLLECTION_FROM_MAIN_COORDINATOR")) {
			isFromMainCoordinator = aSavedInstanceState.getBoolean("DATA_COLLECTION_FROM_MAIN_COORDINATOR")
		}
	}

	@MainThread
	override fun onClick(view: View) {
		super.onClick(view)

		when (view.id){
			R.id.wizard_button_right -> presenter.storeBIAnalyticsTracking(true)

			R.id.wizard_button_left -> presenter.storeBIAnalyticsTracking(false)
		}

		// Runs for every click routed here, not only the two buttons, so a click on backdoor marks
		// the page complete without changing the sharing setting.
		presenter.storeCompleteDataCollection()
		if (isFromMainCoordinator) {
			dismissScreenHolderDialog()
		} else {
			coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
		}
	}

	/**
	 * Height becomes 100 dp in pixels, truncated by toInt: at density 1.333 that is 133.3, stored
	 * as 133 px.
	 */
	private fun updateLogo() {
		//Apply Logo size
		mLogo!!.layoutParams.height = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()
		mLogo!!.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
		mLogo!!.requestLayout()
	}

	override fun onPresenterEvent(aEvent: PresenterEvent){
		//Not used
	}

	override fun getTitle(): String? {
		// Not used 
		return null
	}
}
