package com.lanvino.voip.ui.main.dialer

import androidx.annotation.MainThread
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

/**
 * The dialer: holds the number being typed, calls it through the phone controller with the
 * primary account, calls an account's voicemail, and tells the screen when the primary account's
 * status changes.
 */
open class DialerPresenter : AbstractPresenter(), IAccountsStateObserver, IAccountsChangeObserver {

    enum class Events : IPresenterEventTypeEnum {
        REFRESH_ACCOUNT_INFO,
        NUMBER_CHANGED,
        SHOW_ERROR
    }

    protected val accounts get() = BriaGraph.accounts
    protected val phoneCtrl get() = BriaGraph.phoneCtrl

    /** The number typed so far. */
    var numberToDial: String = ""
        private set

    /** The status shown at the last refresh; a change of it is significant. */
    private var mLastStatus: String? = null

    /** True when the last refresh changed the status the screen shows. */
    var isAccountStatusSignificantChanged: Boolean = false
        private set

    @MainThread
    override fun onCreate() {
        super.onCreate()
        accounts.attachStateObserver(this)
        accounts.attachChangeObserver(this)
    }

    @MainThread
    override fun onDestroy() {
        accounts.detachStateObserver(this)
        accounts.detachChangeObserver(this)
        super.onDestroy()
    }

    override fun onSubscribe() {
        super.onSubscribe()
        refreshAccountInfo()
    }

    /** The primary account's nickname, or "" without one. */
    val accountName: String
        get() = accounts.primaryAccount?.nickname ?: ""

    /** The primary account's state, or a hint that Wi-Fi is needed or that no account is set. */
    val accountStatus: String
        get() {
            if (isWifiOnlyRegistration && noWiFiConnectivity()) {
                return getString(R.string.tCheckYourWiFi)
            }
            val account = accounts.primaryAccount ?: return getString(R.string.tDialerNoAccount)
            return when (account.state) {
                ERegistrationState.Registered -> getString(R.string.tDialerAccountReady)
                ERegistrationState.Registering -> getString(R.string.tDialerAccountRegistering)
                ERegistrationState.RegistrationFailed -> getString(R.string.tAccountRegistrationFailed)
                else -> getString(R.string.tDialerAccountNotRegistered)
            }
        }

    fun appendToNumber(text: String) {
        setNumberToDial(numberToDial + text)
    }

    fun deleteLastDigit() {
        if (numberToDial.isNotEmpty()) {
            setNumberToDial(numberToDial.substring(0, numberToDial.length - 1))
        }
    }

    /** Takes the number as typed into the field; fires NUMBER_CHANGED only when it differs. */
    fun setNumberToDial(number: String) {
        if (number != numberToDial) {
            numberToDial = number
            firePresenterEvent(Events.NUMBER_CHANGED, number)
        }
    }

    /**
     * Calls the number with the primary account. Blank numbers are not called. The number stays
     * in the field when the call cannot be placed.
     */
    open fun call(): Boolean {
        val number = numberToDial.trim()
        if (number.isEmpty()) {
            return false
        }
        val account: Account? = accounts.primaryAccount
        if (account == null) {
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tDialerNoAccount))
            return false
        }
        if (!phoneCtrl.call(number, account, number)) {
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tDialerCallFailed))
            return false
        }
        setNumberToDial("")
        return true
    }

    /** The accounts whose voicemail can be called: the registered SIP ones. */
    val voicemailAccounts: List<Account>
        get() = accounts.getAccounts(AccountsFilter.ACTIVE_SIP)

    /** Calls the account's voicemail number; the screen is told why when that fails. */
    fun callVoicemail(account: Account?) {
        if (account == null) {
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tDialerNoAccount))
            return
        }
        if (phoneCtrl.callVoiceMail(account) == null) {
            firePresenterEvent(Events.SHOW_ERROR, phoneCtrl.lastError.description)
        }
    }

    protected fun refreshAccountInfo() {
        val status = accountStatus
        isAccountStatusSignificantChanged = mLastStatus != null && status != mLastStatus
        mLastStatus = status
        firePresenterEvent(Events.REFRESH_ACCOUNT_INFO)
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        post { refreshAccountInfo() }
    }

    override fun onChannelStateChanged(account: Account,
                                       channel: AbstractRegistrationManager.RegistrationChannelId,
                                       state: IRegistrationChannelState) {
    }

    override fun onAccountsChanged(changes: AccountsChangeInfo) {
        post { refreshAccountInfo() }
    }
}
