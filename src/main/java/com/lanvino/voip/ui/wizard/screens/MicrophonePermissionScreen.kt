/*
 * Wizard step that requests the microphone permission with request code 113. The presenter
 * controls whether the skip button and the checkbox are shown. Skipping stores the checkbox state
 * and moves on. When the system answers, a grant moves on, and a denial moves on only if Android
 * will no longer show a rationale. The checkbox state is stored for every matching answer.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.MicrophonePermissionPresenter

@Layout(R.layout.wizard_permission_layout)
open class MicrophonePermissionScreen<Presenter : MicrophonePermissionPresenter> : AbstractPermissionScreen<Presenter>() {
    override fun getPresenterClass(): Class<Presenter> {
        return MicrophonePermissionPresenter::class.java as Class<Presenter>
    }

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

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.getId()) {
            // The code 113 passed here must match the check in onRequestPermissionsResult, or the
            // answer is ignored.
            R.id.wizard_button_right -> requestPermission(
                Manifest.permission.RECORD_AUDIO, 113,
                getString(R.string.tPermissionMicrophone)
            )

            R.id.wizard_button_left -> {
                val pres: MicrophonePermissionPresenter = presenter
                pres.storeNeverShowScreen(mCheckBox!!.isChecked)
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 113 && grantResults.size > 0 && permissions.size > 0 && Manifest.permission.RECORD_AUDIO == permissions[0]) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            } else if (!shouldShowPermissionRationale()) {
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            }
            // This runs after navigation is requested and for grants as well, so the stored flag
            // always matches the checkbox at the moment the answer arrives.
            val pres: MicrophonePermissionPresenter = presenter
            pres.storeNeverShowScreen(mCheckBox!!.isChecked)
        }
    }

    @SuppressLint("NewApi")
    private fun shouldShowPermissionRationale(): Boolean {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(pe: PresenterEvent) {}
}
