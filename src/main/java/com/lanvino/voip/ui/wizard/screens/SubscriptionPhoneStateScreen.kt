/*
 * Wizard step that asks for READ_PHONE_STATE inside the subscription flow, using the same decision
 * logic as PhoneStateScreen. It derives directly from AbstractScreen and declares its own injected
 * views. The @ColorView annotations bind their colours to ESetting entries. The description text
 * comes from the presenter. There is no checkbox or debug button, and every back press is reported
 * as handled. The right button leads to a rationale dialog, the app settings page, or a direct
 * request. The outcome arrives in onRequestPermissionsResult, where a grant advances the wizard
 * and a denial is stored by the presenter.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.SubscriptionPhoneStatePresenter

@Layout(R.layout.subscription_phone_state_layout)
class SubscriptionPhoneStateScreen : AbstractScreen<SubscriptionPhoneStatePresenter>() {
    /**
     * Filled from the presenter in onCreate; the !! there requires injection to have happened in
     * super.onCreate.
     */
    @InjectView(R.id.wizard_desc)
    private var mDescription: TextView? = null

    /**
     * Both buttons are injected, receive clicks through onClick and take their text colour from
     * ESetting.ColorSegControl.
     */
    @InjectView(R.id.wizard_button_right)
    @Clickable
    @ColorView(fore = ESetting.ColorSegControl, tag = 9)
    private lateinit var mRightButton: Button

    @InjectView(R.id.wizard_button_left)
    @Clickable
    @ColorView(fore = ESetting.ColorSegControl, tag = 9)
    private lateinit var mLeftButton: Button

    @InjectView(R.id.wizard_button_container)
    @ColorView(back = ESetting.ColorNavBar, tag = 5)
    protected var mButtonContainer: RelativeLayout? = null

    @InjectView(R.id.wizard_title)
    @ColorView(fore = ESetting.ColorWhite, inv = true)
    protected var mTitle: TextView? = null

    @InjectView(R.id.wizard_logo)
    @ColorView(fore = ESetting.ColorWhite, tag = 9)
    private lateinit var mLogo: ImageView

    override fun getPresenterClass() = SubscriptionPhoneStatePresenter::class.java

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The description is set once at creation; later presenter changes are not applied, since
        // onPresenterEvent does nothing.
        mDescription!!.text = presenter.description
    }

    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.wizard_button_right -> {
                // If a rationale is due, the dialog explains and then requests. Otherwise a
                // permission the presenter has already recorded as presented sends the user to
                // settings, and a first attempt requests directly.
                if (shouldShowPermissionRationale()) {
                    showDialog(DIALOG)
                } else {
                    if (presenter.permissionPresented()) {
                        toastLong(getString(R.string.tPleaseAllowPhoneState))
                        // Opens this package's app-details settings page and then finishes the
                        // hosting activity.
                        propagateToSettingsActivity()
                    } else {
                        // Request code 101 is the same one the dialog uses, and the result handler
                        // does not check it.
                        ActivityCompat.requestPermissions(activity,
                                arrayOf(Manifest.permission.READ_PHONE_STATE),
                                101)
                    }
                }
            }

            // Leaves the permission step by routing the wizard to PAGE_KILL.
            R.id.wizard_button_left -> coordinator.flow().goTo(EWizardScreenList.PAGE_KILL)
        }
    }

    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Empty arrays from an interrupted request are ignored. Only the first permission and its
        // grant are read.
        if (grantResults.isNotEmpty() && permissions.isNotEmpty()) {
            if (Manifest.permission.READ_PHONE_STATE == permissions[0]) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant, the observable is updated first, then the device is registered,
                    // then the wizard moves to the next page.
                    PhoneStatePermissionObservable.setNewValue(true)
                    presenter.registerOnboardingDevice()
                    coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
                } else {
                    // Recording the denial makes the next tap with no rationale go to the settings
                    // page.
                    presenter.storeRequestPermission()
                }
            }
        }
    }

    @MainThread
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // Always returns true, so every back press counts as handled whatever willGoToParent is.
        return true
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == DIALOG) {
            // The dialog is not cancellable, and its only button re-requests the permission.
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

        // Any other dialog id is built by AbstractScreen.
        return super.createDialog(which, data)
    }

    @SuppressLint("NewApi")
    private fun shouldShowPermissionRationale(): Boolean {
        // The API-23 Activity method is called directly, with the lint check suppressed.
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
         * Dialog id checked in createDialog, distinct from PhoneStateScreen's.
         */
        private const val DIALOG = 13631591
    }
}
