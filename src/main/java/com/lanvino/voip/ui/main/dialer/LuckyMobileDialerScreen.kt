/*
 * Extends the dialer screen for the case where the account registers only over WiFi and no WiFi
 * connection is present. In that case the account status shows a check-your-WiFi text, the
 * recycler is not set up, and clicks on views tagged with an Int open a WiFi warning dialog
 * instead of reaching the dialer. The same two presenter checks gate presenter events, onStart,
 * recycler setup and clicks. When they fail, each of these falls through to the DialerScreen
 * behaviour. createDialog builds the warning for DIALOG_WIFI_WARNING and passes every other id to
 * the base class.
 */
package com.lanvino.voip.ui.main.dialer

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

@Layout(R.layout.dialer_layout)
@StayUnderKeyboard
class LuckyMobileDialerScreen : DialerScreen<LuckyMobileDialerPresenter>() {
    // region Overrides

    override fun getPresenterClass(): Class<LuckyMobileDialerPresenter> {
        return LuckyMobileDialerPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as DialerPresenter.Events) {
            DialerPresenter.Events.REFRESH_ACCOUNT_INFO -> {
                updateAccountInfo()
                // The status text is replaced on every refresh, but checkWiFiWarning runs only
                // when the presenter flags a significant status change.
                if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
                    mAccountStatus!!.text = getString(R.string.tCheckYourWiFi)
                    if (presenter.isAccountStatusSignificantChanged) {
                        checkWiFiWarning()
                    }
                }
            }
            else -> {}
        }

        // Runs after the override, so the base dialer still handles every event type, including
        // REFRESH_ACCOUNT_INFO.
        super.onPresenterEvent(event)
    }

    public override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Unlike the event path, onStart calls checkWiFiWarning without the significant-change
        // test.
        if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
            mAccountStatus!!.text = getString(R.string.tCheckYourWiFi)
            checkWiFiWarning()
        }
    }

    override fun initializeRecycler() {
        // In WiFi-only mode without WiFi the list is not set up at all; super.initializeRecycler
        // runs in every other case.
        if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity())
            return

        super.initializeRecycler()
    }

    override fun createDialog(id: Int, extras: Bundle?): Dialog? {
        if (id == DIALOG_WIFI_WARNING) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(getString(R.string.tNotConnectedToWiFi))
                    .setMessage(LocalString.getBrandedString(getActivity(), getString(R.string.tWiFiWarning)))
                    .setCancelable(true)
                    .setPositiveButton(R.string.tOk) { dialog, _ -> dialog.dismiss() }

            return builder.create()
        } else
            return super.createDialog(id, extras)
    }

    override fun onClick(v: View) {
        // Only views whose tag is an Int are intercepted; all other clicks, and Int-tagged clicks
        // while WiFi is available, reach the base handler.
        if (v.tag is Int) {
            if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
                showDialog(DIALOG_WIFI_WARNING)
                return
            }
        }

        super.onClick(v)
    }
    // endregion

    companion object {
        /**
         * Dialog id that createDialog matches and that onClick passes to showDialog.
         */
        private var DIALOG_WIFI_WARNING = 0xd00004
    }
}
