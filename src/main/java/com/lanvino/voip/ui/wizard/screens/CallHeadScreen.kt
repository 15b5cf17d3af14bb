/*
 * Wizard page asking for the draw-over-other-apps permission used for call heads. The right button
 * opens the system overlay settings for this package and stays disabled until goToNextScreen runs.
 * The result is then polled, since the permission may not read as granted the instant the user
 * returns. The left button declines. The checkbox disables the right button, and its value is
 * stored only when the page is left.
 */
package com.lanvino.voip.ui.wizard.screens

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.annotation.MainThread
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.CallHeadPresenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

@Layout(R.layout.wizard_permission_layout)
class CallHeadScreen<Presenter : CallHeadPresenter> : AbstractPermissionScreen<Presenter>() {
	private var disposablePermissionResult: Disposable? = null

	override fun getPresenterClass(): Class<Presenter> {
		return CallHeadPresenter::class.java as Class<Presenter>
	}

	@MainThread
	override fun onCreate(aSavedInstanceState: Bundle?) {
		super.onCreate(aSavedInstanceState)
	}

	@SuppressLint("InlinedApi")
	@MainThread
	override fun onClick(view: View) {
		super.onClick(view)

		when (view.id){
			R.id.wizard_button_right -> {
				val intent = Intent().apply {
					action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
					data = Uri.parse("package:" + activity.packageName)
				}
				// Request code 2 must match the check in onActivityResult, or the polling never
				// starts.
				activity.startActivityForResult(intent, 2)
				mRightButton!!.isEnabled = false
			}
			R.id.wizard_button_left -> {
				presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
				presenter.setUseCallHeads(false)
				coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
			}
			R.id.wizard_dont_ask_again -> {
				updateButtonState(mRightButton, mCheckBox!!.isChecked)
				// Call heads are switched off on every toggle, whether the box becomes checked or
				// unchecked.
				presenter.setUseCallHeads(false)
			}
		}
	}

	@MainThread
	override fun onActivityResult(a: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(a, requestCode, resultCode, data)

		// intervalRange(1, 10, 0, 100 ms) emits 1 to 10 at 0, 100, and on up to 900 ms. The first
		// tick that sees the permission moves on. If none does, doOnComplete moves on with call
		// heads off, so the page is left within about a second either way.
		if (requestCode == 2) {
			// Poll the overlay permission for a short while after returning from system settings
			disposablePermissionResult =
					Observable.intervalRange(1, 10, 0, 100, TimeUnit.MILLISECONDS, Schedulers.computation())
							.observeOn(AndroidSchedulers.mainThread())
							.doOnComplete {
								if (!BriaGraph.permissionChecker.specialPermissions.canDrawOverlays()) {
									goToNextScreen()
								}
							}
							.subscribe ({
								if (BriaGraph.permissionChecker.specialPermissions.canDrawOverlays()) {
									goToNextScreen()
								}
							},
									{
										error("CallHeadScreen.onActivityResult: " + it)
									})
		}
	}

	private fun goToNextScreen() {
		mRightButton!!.isEnabled = true
		// The stored call-heads flag follows the permission actually held at this moment, not
		// which button was pressed.
		presenter.setUseCallHeads(BriaGraph.permissionChecker.specialPermissions.canDrawOverlays())
		presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
		coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
		// The polling is released after navigation; if ticks kept arriving, a later grant or the
		// completion check could call this method again.
		dispose(disposablePermissionResult)
	}

	private fun updateButtonState(aButton: Button?, aIsChecked: Boolean) {
		if (aIsChecked) {
			aButton!!.isEnabled = false
			aButton.alpha = AbstractWizardScreen.FADED_ALPHA
		} else {
			aButton!!.isEnabled = true
			aButton.alpha = FULL_ALPHA
		}
	}

	override fun onPresenterEvent(aEvent: PresenterEvent){
		//Not used
	}

	override fun getTitle(): String? {
		// Not used
		return null
	}
}
