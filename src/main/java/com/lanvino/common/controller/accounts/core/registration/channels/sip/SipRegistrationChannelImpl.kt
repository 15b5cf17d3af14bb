/*
 * Drives a SIP account's registration through the SDK's SipAccount, as one channel of
 * AbstractRegistrationChannel. createAction has to run before registerAction, which dereferences
 * the SDK account with !!. The SDK status callback never changes state itself. It wraps each event
 * in an AccountStatus action and passes it to putOnThread, and stateChangeAction then maps it to
 * an ESipRegistrationState, reading it against registrationRequested. Every state change goes
 * through setChannelState, and stateChangeTimeout ends a Registering or Unregistering that lasts
 * too long. A mailbox handler writes voicemail counts back into the account's settings.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.util.BrandedStrings
import com.rendator.sdk.SipAccount
import com.rendator.sdk.SipMwiApi
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.handler.SipAccountHandler
import com.rendator.sdk.handler.SipMwiHandler
import com.rendator.sdk.pb.Account

import java.util.EnumSet

/**
 * Registers a SIP account through the SDK's SipAccount, the way the XMPP channel does with its
 * XmppAccount: SDK status events are queued on the registration thread and read there.
 */
class SipRegistrationChannelImpl(context: Context,
                                 sipPhoneAndroid: SipPhoneAndroid,
                                 accountData: AccountData,
                                 observer: IRegistrationChannelObserver,
                                 id: String,
                                 private val mSettings: ISettingsReader<ESetting>,
                                 private val mNetworkModule: NetworkModule,
                                 private val mBrandedStrings: BrandedStrings) : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    /**
     * Both are read from the base class's references on each use; the !! throws a
     * NullPointerException if a reference yields null.
     */
    private val accountData: AccountData get() = mAccountDataRef.get()!!
    private val context: Context get() = mContextRef.get()!!

    /**
     * Set by createAction and cleared by deleteAction. It is null before creation and after
     * deletion, and getData() hands it out under SdkAccount.
     */
    private var mSdkAccount: SipAccount? = null

    /**
     * True from a registerAction that passes its network checks until unregisterAction or
     * deleteAction. stateChangeAction uses it to tell a lost registration from a requested end.
     */
    private var registrationRequested = false

    /**
     * The queued form of an SDK status event: a StateChange action that carries the event, so
     * stateChangeAction can read it in turn with the other actions.
     */
    private class AccountStatus(val msg: Account.AccountEvents.AccountStatusChangedEvent, requestContext: RegistrationRequestContext) : RegistrationAction(ERegistrationAction.StateChange, requestContext)

    init {
        /**
         * Set on the field directly, not through setChannelState, so typedState's cast holds
         * before any action runs.
         */
        mState = ESipRegistrationState.Unregistered
    }

    override fun getChannel(): ERegistrationChannel = ERegistrationChannel.Sip

    override fun getData(): MutableMap<ERegistrationChannelData, Any?> {
        // Adds the SDK account to the base class's map; the value is null while no account exists.
        val data = super.getData()
        data[ERegistrationChannelData.SdkAccount] = mSdkAccount
        return data
    }

    /**
     * The four settings that mapSipAccountSettings copies, plus OutProxy and Disable3gCallAcc.
     */
    override fun getAccountSettings(): Set<EAccountSetting> =
            EnumSet.of(EAccountSetting.UserName, EAccountSetting.Domain, EAccountSetting.Password, EAccountSetting.DisplayName, EAccountSetting.OutProxy, EAccountSetting.Disable3gCallAcc)

    /**
     * Returns the companion's single set, so every channel hands out the same instance.
     */
    override fun getGlobalSettings(): Set<ESetting> = GlobalSettings

    override fun createAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "Creating SIP account ${accountData.getStr(EAccountSetting.AccountName)}")
        // The handler is attached right after creation, so the channel receives the new account's
        // status events.
        mSdkAccount = SipAccount.create(mSipPhoneAndroidRef.get(), ChannelUtils.mapSipAccountSettings(accountData)).apply {
            addHandler(sipAccountHandler)
        }
        // Reports Unregistered through setState this time, so the observer learns the starting
        // state with the create request's context.
        setChannelState(ESipRegistrationState.Unregistered, null, action.requestContext)
    }

    override fun deleteAction(action: RegistrationAction) {
        // Cleared first, so a status event still queued after deletion is not read as a lost
        // registration.
        registrationRequested = false
        // Takes the account and nulls the field in one expression; the cleanup below runs only
        // when there was an account, so a second delete does nothing.
        mSdkAccount.also {
            mSdkAccount = null
        }?.apply {
            removeHandler(sipAccountHandler)
            // Ends the mailbox subscription that registerAction started, if the SDK has an MWI API
            // for this account.
            SipMwiApi.get(this)?.unsubscribe()
            SipAccount.removeAccount(this)
        }
    }

    override fun registerAction(action: RegistrationAction) {
        val requestContext = action.requestContext
        AccountsLog.d(TAG, "Registering SIP account ${accountData.getStr(EAccountSetting.AccountName)}")
        val networkType = mNetworkModule.connectionType
        // Mobile data needs both the global Allow3gCall setting and the account's own permission.
        val mobileDataAllowed = mSettings.getBool(ESetting.Allow3gCall) && accountData.isMobileDataAllowed(mSettings)
        // The network checks come before any state change; on failure the channel goes straight to
        // RegistrationFailed with code -1 and never enables the SDK account.
        if (networkType == ENetworkType.NONE) {
            setChannelState(ESipRegistrationState.RegistrationFailed, RegistrationChannelError(ERegistrationChannel.Sip, -1, context.getString(R.string.tNoDataNetworkAvailable)), requestContext)
            return
        }
        if (networkType == ENetworkType.MOBILE && !mobileDataAllowed) {
            setChannelState(ESipRegistrationState.RegistrationFailed, RegistrationChannelError(ERegistrationChannel.Sip, -1, context.getString(mBrandedStrings.cellDataConnectionIsNotEnabled)), requestContext)
            return
        }
        // Set before enable(), so statuses that the SDK sends in reply are read as part of this
        // registration.
        registrationRequested = true
        setChannelState(ESipRegistrationState.Registering, null, requestContext)
        // The !! throws if createAction has not run or deleteAction has already cleared the
        // account.
        mSdkAccount!!.enable()
        // The account's mailbox is watched from its registration on.
        SipMwiApi.get(mSdkAccount)?.apply { addHandler(mwiHandler); subscribe() }
    }

    override fun unregisterAction(action: RegistrationAction) {
        // Cleared first: from here on, an UNREGISTERED or FAILURE status completes the
        // unregistration instead of failing a registration.
        registrationRequested = false
        val account = mSdkAccount
        // With nothing registered to end (no account, or already Unregistered or failed),
        // Unregistered is reported at once instead of waiting for the SDK. An existing account is
        // still disabled.
        if (account == null || typedState == ESipRegistrationState.Unregistered || typedState == ESipRegistrationState.RegistrationFailed) {
            setChannelState(ESipRegistrationState.Unregistered, null, action.requestContext)
            account?.disable()
            return
        }
        // Otherwise the channel waits in Unregistering for the SDK's UNREGISTERED or FAILURE
        // status, or for stateChangeTimeout.
        setChannelState(ESipRegistrationState.Unregistering, null, action.requestContext)
        account.disable()
    }

    override fun stateChangeAction(action: RegistrationAction) {
        // The cast throws for any StateChange action that is not an AccountStatus.
        val msg = (action as AccountStatus).msg
        // The signaling code and text become an error only for a failure status; a 403 "Forbidden"
        // failure gives RegistrationChannelError(Sip, 403, "Forbidden").
        val error = if (msg.accountStatus == SipAccount.STATUS_FAILURE) {
            RegistrationChannelError(ERegistrationChannel.Sip, msg.signalingStatusCode, msg.signalingResponseText)
        } else null
        // While registration is wanted, REGISTERED, REGISTERING, FAILURE and UNREGISTERED each set
        // a state, and an UNREGISTERED status counts as a failure carrying its signaling code.
        if (registrationRequested) {
            when (msg.accountStatus) {
                SipAccount.STATUS_REGISTERED -> setChannelState(ESipRegistrationState.Registered, null, action.requestContext)
                SipAccount.STATUS_REGISTERING -> setChannelState(ESipRegistrationState.Registering, null, action.requestContext)
                SipAccount.STATUS_FAILURE -> setChannelState(ESipRegistrationState.RegistrationFailed, error, action.requestContext)
                // The server dropped a registration nobody asked to end.
                SipAccount.STATUS_UNREGISTERED -> setChannelState(ESipRegistrationState.RegistrationFailed,
                        RegistrationChannelError(ERegistrationChannel.Sip, msg.signalingStatusCode, msg.signalingResponseText), action.requestContext)
                else -> AccountsLog.d(TAG, "Ignoring status ${msg.accountStatus} while registering")
            }
        } else {
            // Without a registration request, UNREGISTERING, UNREGISTERED and FAILURE act only
            // while the channel sits in Unregistering and are ignored in any other state; every
            // other status is only logged.
            when (msg.accountStatus) {
                // Re-reports Unregistering with the event's context; the state itself stays the
                // same.
                SipAccount.STATUS_UNREGISTERING -> if (typedState == ESipRegistrationState.Unregistering) {
                    setChannelState(ESipRegistrationState.Unregistering, null, action.requestContext)
                }
                // A FAILURE while unregistering still ends in Unregistered, but it carries the
                // SDK's error along.
                SipAccount.STATUS_UNREGISTERED, SipAccount.STATUS_FAILURE -> if (typedState == ESipRegistrationState.Unregistering) {
                    setChannelState(ESipRegistrationState.Unregistered, error, action.requestContext)
                }
                else -> AccountsLog.d(TAG, "Ignoring status ${msg.accountStatus}, no registration requested")
            }
        }
    }

    /**
     * Uses its own request context, since no request caused it. A Registering that hangs fails and
     * an Unregistering that hangs counts as done, both with code 408.
     */
    override fun stateChangeTimeout() {
        val origin = RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout"))
        when (typedState) {
            ESipRegistrationState.Registering -> setChannelState(ESipRegistrationState.RegistrationFailed, RegistrationChannelError(channel, 408, "Internal timeout, register is taking too long"), origin)
            ESipRegistrationState.Unregistering -> setChannelState(ESipRegistrationState.Unregistered, RegistrationChannelError(channel, 408, "Internal timeout, un-register is taking too long"), origin)
            else -> AccountsLog.w(TAG, "Unexpected timeout. State: $typedState")
        }
    }

    /**
     * The cast holds because every state set in this class is an ESipRegistrationState.
     */
    private val typedState: ESipRegistrationState get() = state as ESipRegistrationState

    /**
     * The one path for state changes here: it logs the old and new state, then hands them to the
     * base class's setState.
     */
    private fun setChannelState(state: ESipRegistrationState, error: IRegistrationChannelError?, requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "New state: $state, current state: $typedState")
        setState(state, error, requestContext)
    }

    /**
     * Does no state work itself; it logs and queues each event as an AccountStatus with an
     * "SDKCallback" origin.
     */
    private val sipAccountHandler = object : SipAccountHandler {
        override fun onAccountStatusChanged(account: SipAccount, event: Account.AccountEvents.AccountStatusChangedEvent) {
            AccountsLog.d(TAG, "onAccountStatusChanged status: ${event.accountStatus} ${event.signalingStatusCode} ${event.signalingResponseText} handle: ${account.handle()}")
            putOnThread(AccountStatus(event, RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback"))))
        }
    }

    /** Keeps the mailbox's new-message count and waiting flag on the account, where Mwi reads them. */
    private val mwiHandler = SipMwiHandler { _, event ->
        val accounts = Accounts.get(context)
        // Does nothing once Accounts no longer knows the account.
        val account = accounts.getAccount(accountData.id) ?: return@SipMwiHandler
        // The count and the flag go into one transaction, and a single updateAccount call applies
        // them together.
        val transaction = accountData.transaction
        transaction.set(EAccountSetting.NewVMCount, event.newMessageCount)
        transaction.set(EAccountSetting.MwiWaitingMsg, if (event.messagesWaiting) "yes" else "no")
        accounts.updateAccount(account, transaction)
    }

    companion object {
        private const val TAG = "SipRegistrationChannelImpl"

        /**
         * The only global setting the channel reads; registerAction combines it with the account's
         * own mobile-data permission.
         */
        val GlobalSettings: Set<ESetting> = EnumSet.of(ESetting.Allow3gCall)
    }
}
