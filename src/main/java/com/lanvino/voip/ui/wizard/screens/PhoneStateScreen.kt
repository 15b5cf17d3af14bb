/*
 * Wizard step that asks for the READ_PHONE_STATE permission, built on AbstractPermissionScreen's
 * shared permission layout and fields. A tap on the right button takes one of three paths: a
 * rationale dialog, the system app-details settings page, or a direct permission request. Each
 * request, including the one from the dialog's OK button, comes back through
 * onRequestPermissionsResult. A grant publishes the new state, registers the device and moves to
 * the next wizard page. A denial is recorded by the presenter so the next tap can choose the
 * settings path.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.PhoneStatePresenter

@Layout(R.layout.wizard_permission_layout)
open class PhoneStateScreen<Presenter : PhoneStatePresenter> : AbstractPermissionScreen<Presenter>() {
    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The base layout's checkbox is hidden on this screen.
        mCheckBox?.visibility = View.GONE

        // mLeftButton and mBackdoor come from the base screen and must be injected by
        // super.onCreate, or the !! here throws.
        if (presenter.shoudShowLeftButton()) {
            mLeftButton!!.visibility = View.VISIBLE
        } else {
            mLeftButton!!.visibility = View.GONE
        }

        if (presenter.isDebugMode()) {
            mBackdoor!!.visibility = View.VISIBLE
        } else {
            mBackdoor!!.visibility = View.GONE
        }
    }

    /**
     * The unchecked cast always returns PhoneStatePresenter's class, whatever Presenter type a
     * subclass binds.
     */
    override fun getPresenterClass() = PhoneStatePresenter::class.java as Class<Presenter>

    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.wizard_button_right -> {
                // Android returns false for the rationale check both before the first request and
                // after the user picked "don't ask again". The presenter flag below tells these
                // two cases apart.
                if (shouldShowPermissionRationale()) {
                    showDialog(DIALOG)
                } else {
                    if (presenter.permissionPresented()) {
                        toastLong(getString(R.string.tPleaseAllowPhoneState))
                        // Opens this package's app-details settings page and then finishes the
                        // hosting activity, so the wizard does not continue in-process.
                        propagateToSettingsActivity()
                    } else {
                        ActivityCompat.requestPermissions(activity,
                                arrayOf(Manifest.permission.READ_PHONE_STATE),
                                101)
                    }
                }
            }

            R.id.wizard_button_left -> coordinator.flow().goTo(EWizardScreenList.PAGE_KILL)
            // Calls the presenter and then requests the permission directly, skipping the
            // rationale and settings checks of the right button.
            R.id.backdoor -> {
                presenter.activateBackdoor()
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        101)
            }
        }
    }

    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request delivers empty arrays. Only the first entry is inspected, and
        // requestCode is never compared with 101.
        if (grantResults.isNotEmpty() && permissions.isNotEmpty()) {
            if (Manifest.permission.READ_PHONE_STATE == permissions[0]) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The new state is published before registration and navigation, so observers
                    // see it before the next page appears.
                    PhoneStatePermissionObservable.setNewValue(true)
                    presenter.registerOnboardingDevice()
                    coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
                } else {
                    // This stored denial is what later makes permissionPresented true, sending a
                    // tap with no rationale to the settings page.
                    presenter.storeRequestPermission()
                }
            }
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == DIALOG) {
            // The dialog cannot be cancelled, so it closes only through OK, which immediately
            // re-requests the permission.
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.tPhonePermission)
                    .setMessage(LocalString.getExtStr(activity, R.string.tPhoneStateDescription))
                    .setCancelable(false)
                    .setPositiveButton(R.string.tOk) { _, _ ->
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE),
                                101)
                    }
                    .create()
        }

        // Ids other than DIALOG fall through to the base screen.
        return super.createDialog(which, data)
    }

    /**
     * Activity.shouldShowRequestPermissionRationale exists only from API 23, hence the NewApi
     * suppression.
     */
    @SuppressLint("NewApi")
    private fun shouldShowPermissionRationale(): Boolean {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
    }

    private fun propagateToSettingsActivity() {
        val i = Intent()
        i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        i.data = Uri.parse("package:" + activity.packageName)
        activity.startActivity(i)
        activity.finish()
    }

    override fun getTitle(): String? = null

    override fun onPresenterEvent(pe: PresenterEvent) {

    }

    companion object {
        /**
         * Dialog id for createDialog, distinct from the one in SubscriptionPhoneStateScreen.
         */
        private const val DIALOG = 13631590
    }
}
