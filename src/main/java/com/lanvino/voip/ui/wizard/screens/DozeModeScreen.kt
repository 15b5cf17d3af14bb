/*
 * Runs the wizard step that asks the system to exempt the app from battery optimizations, which
 * would otherwise let Doze mode restrict it. In onCreate the presenter decides whether the skip
 * button and the checkbox are shown. The right button opens the system exemption dialog with
 * request code 1. onActivityResult moves on only when that same code returns with an OK result.
 * The left button skips straight away. Both paths store the checkbox state through the presenter
 * before going to the next page.
 */
package com.lanvino.voip.ui.wizard.screens

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.annotation.MainThread
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.DozeModePresenter

@Layout(R.layout.wizard_permission_layout)
open class DozeModeScreen<Presenter : DozeModePresenter> : AbstractPermissionScreen<Presenter>() {
    override fun getPresenterClass(): Class<Presenter> {
        return DozeModePresenter::class.java as Class<Presenter>
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (presenter.shoudShowLeftButton()) {
            mLeftButton!!.visibility = View.VISIBLE
        } else {
            mLeftButton!!.visibility = View.GONE
        }
        if (presenter.shoudShowCheckBoxButton()) {
            mCheckBox!!.visibility = View.VISIBLE
        } else {
            mCheckBox!!.visibility = View.GONE
        }
    }

    @SuppressLint("BatteryLife")
    @TargetApi(Build.VERSION_CODES.M)
    @MainThread
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.getId()) {
            R.id.wizard_button_right -> {
                val intent = Intent()
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                val act: AbstractActivity = getActivity()
                intent.setData(Uri.parse(("package:" + act.getPackageName())))
                // SINGLE_TOP with CLEAR_TOP avoids stacking a second copy of the settings activity
                // if one is already on top of the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // If no activity matches the intent directly, the same intent is wrapped in a
                // chooser. Either way, request code 1 is the code onActivityResult checks.
                if (intent.resolveActivity(act.getPackageManager()) != null) {
                    act.startActivityForResult(intent, 1)
                } else {
                    Log.i(TAG, "onClick: request doze permission using chooser")
                    act.startActivityForResult(
                        Intent.createChooser(
                            intent,
                            getString(R.string.tIntentAppChooserTitle)
                        ), 1
                    )
                }
            }

            R.id.wizard_button_left -> {
                val pres: DozeModePresenter = presenter
                pres.storeNeverShowScreen(mCheckBox!!.isChecked)
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            }

            // Ticking the checkbox disables and fades the request button, so the user can only
            // skip. Unticking it restores the button.
            R.id.wizard_dont_ask_again -> updateButtonState(mRightButton, mCheckBox!!.isChecked)
        }
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
    }

    @MainThread
    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
    }

    @MainThread
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        // Only a result for request code 1 that equals DOZE_RESULT_OK moves on. A cancelled dialog
        // keeps the user on this screen to retry or skip.
        if (requestCode == 1 && resultCode == DOZE_RESULT_OK) {
            val pres: DozeModePresenter = presenter
            pres.storeNeverShowScreen(mCheckBox!!.isChecked)
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }

    override fun getTitle(): String? {
        return null
    }

    /**
     * When isDisabled is true, the button is made unclickable at FADED_ALPHA. When it is false,
     * the button is re-enabled at FULL_ALPHA. A null button throws.
     */
    private fun updateButtonState(button: Button?, isDisabled: Boolean) {
        if (isDisabled) {
            button!!.setEnabled(false)
            button.setAlpha(AbstractWizardScreen.FADED_ALPHA)
        } else {
            button!!.setEnabled(true)
            button.setAlpha(AbstractWizardScreen.FULL_ALPHA)
        }
    }

    override fun onPresenterEvent(pe: PresenterEvent) {}

    companion object {
        private const val TAG: String = "DozeModeScreen"
        private var DOZE_RESULT_OK: Int = -1
    }
}
