/*
 * Runs XMPP account registration as a channel state machine on top of an SDK account. createAction
 * builds the SDK account and its roster and vCard objects, registerAction enables it,
 * unregisterAction disables it, and deleteAction tears it down; registerAction and the non-null
 * path of unregisterAction dereference mSdkAccount with !!, so createAction must run first. SDK
 * status callbacks are not handled inline: the handler wraps each one in a StateChange action and
 * passes it to putOnThread, and stateChangeAction later maps the numeric status to a channel
 * state. The mapping depends on internalState, which records whether the last request was to
 * register or to unregister.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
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
import com.lanvino.common.controller.accounts.core.registration.channels.XmppCommon
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.decodeXmppAccountError
import com.lanvino.common.sdkwrapper.decodeXmppAccountStatus
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.XmppAccountSdkObjects
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiRoster
import com.rendator.sdk.XmppApiVCard
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.handler.XmppAccountHandler
import com.rendator.sdk.pb.Xmpp

import java.util.EnumSet

class XmppRegistrationChannelImpl(context: Context,
                                  sipPhoneAndroid: SipPhoneAndroid,
                                  accountData: AccountData,
                                  observer: IRegistrationChannelObserver,
                                  id: String,
                                  private val mSettings: ISettingsReader<ESetting>,
                                  private val mNetworkModule: NetworkModule,
                                  private val mBrandedStrings: BrandedStrings,
                                  private val xmppRosterEventAggregator: XmppRosterEventAggregator,
                                  private val xmppVCardEventAggregator: XmppVCardEventAggregator) : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {


    /**
     * Both getters dereference the base-class references with !!, so any use after the reference
     * returns null throws NullPointerException.
     */
    private val accountData: AccountData get() = mAccountDataRef.get()!!
    private val context: Context get() = mContextRef.get()!!

    private var mSdkAccount: XmppAccount? = null

    /**
     * Placeholder until createAction replaces it with objects keyed by the account identifier, so
     * getData called before creation returns this instance.
     */
    private var mXmppAccountSdkObjects = XmppAccountSdkObjects("", xmppRosterEventAggregator, xmppVCardEventAggregator)

    /**
     * Chooses which status table stateChangeAction applies; set by registerAction and
     * unregisterAction, and reset to None by deleteAction.
     */
    private var internalState = InternalState.None

    /**
     * Carries an SDK status event through the action queue, so it is handled in order with the
     * register and unregister requests.
     */
    private sealed class StateChange(requestContext: RegistrationRequestContext) : RegistrationAction(ERegistrationAction.StateChange, requestContext) {
        class AccountStatus(val msg: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent, requestContext: RegistrationRequestContext) : StateChange(requestContext)
    }

    init {
        mState = EXmppRegistrationState.Unregistered
    }

    override fun getChannel(): ERegistrationChannel {
        return ERegistrationChannel.Xmpp
    }

    /**
     * The SdkAccount entry is null before createAction and after deleteAction, so readers of this
     * map must handle null.
     */
    override fun getData(): MutableMap<ERegistrationChannelData, Any?> {
        val data = super.getData()
        data[ERegistrationChannelData.SdkAccount] = mSdkAccount
        data[ERegistrationChannelData.XmppSdkObjects] = mXmppAccountSdkObjects
        return data
    }

    override fun getAccountSettings(): Set<EAccountSetting> {
        return EnumSet.of(EAccountSetting.UserName, EAccountSetting.Domain, EAccountSetting.Password, EAccountSetting.VerifyTlsCert, EAccountSetting.OutProxy, EAccountSetting.XmppResource, EAccountSetting.XmppKeepalive, EAccountSetting.XmppKeepAliveUsePing, EAccountSetting.XmppPriority, EAccountSetting.IpVersionTypeWifi, EAccountSetting.IpVersionTypeMobile, EAccountSetting.Disable3gCallAcc, EAccountSetting.CertPublicKeysRequired, EAccountSetting.CertPublicKeysAccepted, EAccountSetting.UsePushNotifications)
    }

    override fun getGlobalSettings(): Set<ESetting> {
        return GlobalSettings
    }

    /**
     * A fresh XmppAccountSdkObjects is built on every create, so any previous one is dropped here
     * rather than destroyed.
     */
    override fun createAction(action: RegistrationAction) {
        mXmppAccountSdkObjects = XmppAccountSdkObjects(accountData.identifier, xmppRosterEventAggregator, xmppVCardEventAggregator)
        val accountData = accountData
        val requestContext = action.requestContext
        AccountsLog.d(TAG, "Creating XMPP account ${accountData.getStr(EAccountSetting.AccountName)}")

        // The wifi flag is read once, so the mapped settings reflect the network at creation time
        // only.
        val settings = ChannelUtils.mapXmppAccountSettings(accountData, mNetworkModule.isWifiConnected)

        mSdkAccount = XmppAccount.create(mSipPhoneAndroidRef.get(), settings)
        // The handler is attached before ApplySettings, and network restriction 2 starts off;
        // registerAction turns it on when mobile data is not allowed.
        mSdkAccount!!.apply {
            addHandler(xmppAccountHandler)
            setNetworkRestriction(2, false)
            ApplySettings()
        }
        setChannelState(EXmppRegistrationState.Unregistered, null, requestContext)

        mXmppAccountSdkObjects.apply {
            xmppAccount = mSdkAccount!!

            // Roster and vCard objects are created only when the SDK returns the matching API for
            // this account; otherwise those fields keep whatever the new holder starts with.
            XmppApiRoster.get(mSdkAccount)?.let { xmppApiRoster ->
                xmppRoster = xmppApiRoster.createRoster()
            }

            XmppApiVCard.get(mSdkAccount)?.let { xmppApiVCard ->
                xmppVCard = xmppApiVCard.newVCard()
            }
        }
    }

    /**
     * Resetting internalState first means any status event still queued for this account reaches
     * the None branch of stateChangeAction. No channel state is set here.
     */
    override fun deleteAction(action: RegistrationAction) {
        internalState = InternalState.None
        mXmppAccountSdkObjects.destroy()
        // The also block hands the old account on and clears the field first, so the handler
        // removal and account removal run once, and a second delete does nothing because ?. skips
        // a null account.
        mSdkAccount.also {
            mSdkAccount = null
        }?.apply {
            removeHandler(xmppAccountHandler)
            XmppAccount.removeAccount(this)
        }

    }

    /**
     * If IM presence is off, the channel reports Unregistered with an error and the SDK account is
     * never enabled.
     */
    override fun registerAction(action: RegistrationAction) {
        val requestContext = action.requestContext
        val accountData = accountData
        AccountsLog.d(TAG, "Logging in XMPP account ${accountData.getStr(EAccountSetting.AccountName)}")
        if (!mSettings.getBool(ESetting.ImPresence)) {
            setChannelState(EXmppRegistrationState.Unregistered, RegistrationChannelError(ERegistrationChannel.Xmpp, -1, context.getString(R.string.tIMDisabled)), requestContext)
            return
        }

        val currentNetworkType = mNetworkModule.connectionType
        val mobileDataUsage = mSettings.getBool(ESetting.Allow3gCall)
        val mobileDataAllowed = accountData.isMobileDataAllowed(mSettings)
        // Mobile use needs both the global Allow3gCall setting and the account's own allowance.
        // For example, Allow3gCall true with the account disallowing gives false.
        val accountIsEnabledOn3G = mobileDataUsage && mobileDataAllowed

        AccountsLog.d(TAG, "Current Network Type: $currentNetworkType, Mobile Data Usage: $mobileDataUsage, Mobile Data Usage For Xmpp Account: $mobileDataAllowed")

        // Restriction 2 is only switched on here, never off.
        if (!accountIsEnabledOn3G) {
            mSdkAccount!!.setNetworkRestriction(2, true)
        }
        internalState = InternalState.RegistrationRequested

        // The account is enabled even when the checks below end in RegistrationFailed; the
        // restriction set above is applied before enabling.
        mSdkAccount!!.enable()

        var state = EXmppRegistrationState.Registering
        var error: IRegistrationChannelError? = null

        // && binds tighter than ||, so this reads as (MOBILE and mobile not allowed) or NONE.
        // WIFI, or MOBILE with both allowances true, keeps Registering. MOBILE with Allow3gCall
        // false gives RegistrationFailed with the cell-data text.
        if (currentNetworkType == ENetworkType.MOBILE && !accountIsEnabledOn3G || currentNetworkType == ENetworkType.NONE) {
            state = EXmppRegistrationState.RegistrationFailed
            if (currentNetworkType == ENetworkType.NONE) {
                error = RegistrationChannelError(ERegistrationChannel.Xmpp, -1, context.getString(R.string.tNoDataNetworkAvailable))
            } else {
                val errorText = context.getString(mBrandedStrings.cellDataConnectionIsNotEnabled)
                error = RegistrationChannelError(ERegistrationChannel.Xmpp, -1, errorText)
            }
        }

        setChannelState(state, error, requestContext)
    }

    /**
     * internalState is switched before the null check, so later status events use the unregister
     * table even when no account exists.
     */
    override fun unregisterAction(action: RegistrationAction) {
        internalState = InternalState.UnregistrationRequested

        val account = mSdkAccount
        // With no SDK account, nothing can report back, so the channel goes straight to
        // Unregistered.
        if (account == null) {
            AccountsLog.w(TAG, "SDK account missing.")
            val state = EXmppRegistrationState.Unregistered
            val requestContext = action.requestContext
            setChannelState(state, null, requestContext)
            return
        }
        setChannelState(EXmppRegistrationState.Unregistering, null, action.requestContext)
        // The final Unregistered state is not set here; it comes from a later status callback or
        // from stateChangeTimeout.
        account.disable()
    }

    override fun destroyAction(action: RegistrationAction) {
        super.destroyAction(action)
    }

    override fun stateChangeAction(action: RegistrationAction) {
        // The cast throws ClassCastException for any other action type, so only
        // StateChange.AccountStatus may reach this method.
        action as StateChange.AccountStatus
        val msg = action.msg

        var regChError: IRegistrationChannelError? = null
        // An error is attached only when the SDK code maps to a non-empty description; otherwise
        // states are set with a null error.
        val xmppErrorDescription = XmppCommon.getXmppErrorDescription(context, msg.errorStatusCode)
        if (!xmppErrorDescription.isNullOrEmpty()) {
            regChError = RegistrationChannelError(ERegistrationChannel.Xmpp, msg.errorStatusCode, xmppErrorDescription)
        }

        when (internalState) {
            InternalState.None -> {
                // This flags an event that arrived with no request outstanding and changes no
                // state.
                CrashInDebug.with(TAG, "Got stateChangeAction while in internal state None. State: $typedState. Status: ${msg.accountStatus}")
            }
            InternalState.RegistrationRequested -> {
                when (msg.accountStatus) {
                    1 -> {
                        setChannelState(EXmppRegistrationState.Registered, regChError, action.requestContext)
                    }
                    4 -> {
                        setChannelState(EXmppRegistrationState.Registering, regChError, action.requestContext)
                    }
                    // All three statuses end in RegistrationFailed; only the error text can
                    // differ.
                    2, 3, 5 -> {
                        // Replace the error with a network one when the account is enabled but there is no usable data connection
                        if (listOf(5, 3).contains(msg.accountStatus) && accountData.getBool(EAccountSetting.Enabled)) {
                            // On WIFI, or on MOBILE with both allowances true, the SDK-derived
                            // error is kept. These replacement errors use code 1, while
                            // registerAction uses -1.
                            val currentNetworkType = mNetworkModule.connectionType
                            if (currentNetworkType == ENetworkType.NONE) {
                                regChError = RegistrationChannelError(ERegistrationChannel.Xmpp,
                                        1,
                                        context.getString(R.string.tNoDataNetworkAvailable))
                            } else if (currentNetworkType == ENetworkType.MOBILE) {
                                val mobileDataUsage = mSettings.getBool(ESetting.Allow3gCall)
                                val mobileDataAllowed = accountData.isMobileDataAllowed(mSettings)
                                if (!mobileDataUsage || !mobileDataAllowed) {
                                    regChError = RegistrationChannelError(ERegistrationChannel.Xmpp,
                                            1,
                                            context.getString(mBrandedStrings.cellDataConnectionIsNotEnabled))
                                }
                            }
                        }

                        setChannelState(EXmppRegistrationState.RegistrationFailed, regChError, action.requestContext)
                    }
                    else -> {
                        CrashInDebug.with(TAG, "Unknown status: ${msg.accountStatus}")
                        setChannelState(EXmppRegistrationState.RegistrationFailed, regChError, action.requestContext)
                    }
                }
            }
            InternalState.UnregistrationRequested -> {
                // While unregistering, every status except 5 ends in Unregistered, including the
                // unknown ones; 5 keeps the channel in Unregistering.
                when (msg.accountStatus) {
                    1, 4 -> {
                        CrashInDebug.with(TAG, "Got status: ${msg.accountStatus}, while unregistering.")
                        setChannelState(EXmppRegistrationState.Unregistered, regChError, action.requestContext)
                    }
                    3 -> {
                        setChannelState(EXmppRegistrationState.Unregistered, regChError, action.requestContext)
                    }
                    2 -> {
                        Log.w(TAG, "Failed to unregister.")
                        setChannelState(EXmppRegistrationState.Unregistered, regChError, action.requestContext)
                    }
                    5 -> {
                        setChannelState(EXmppRegistrationState.Unregistering, regChError, action.requestContext)
                    }
                    else -> {
                        CrashInDebug.with(TAG, "Unknown status: ${msg.accountStatus}")
                        setChannelState(EXmppRegistrationState.Unregistered, regChError, action.requestContext)
                    }
                }
            }
        }
    }

    /**
     * The cast throws if the base state holds anything other than EXmppRegistrationState.
     */
    private val typedState: EXmppRegistrationState get() = state as EXmppRegistrationState

    /**
     * Logs the old and new state, then delegates to the base setState.
     */
    private fun setChannelState(state: EXmppRegistrationState, error: IRegistrationChannelError?, requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "New state: $state, current state: ${getState()}")
        setState(state, error, requestContext)
    }

    /**
     * Only the two transitional states are forced to an end state: Unregistering becomes
     * Unregistered and Registering becomes RegistrationFailed, each with a code 1 error and origin
     * StateChangeTimeout. The other states only flag the unexpected call.
     */
    override fun stateChangeTimeout() {
        when (typedState) {
            EXmppRegistrationState.Unregistered, EXmppRegistrationState.RegistrationFailed, EXmppRegistrationState.Registered -> CrashInDebug.with(TAG, "Unexpected call. State: $typedState")
            EXmppRegistrationState.Unregistering -> setChannelState(EXmppRegistrationState.Unregistered, RegistrationChannelError(getChannel(), 1, "Internal timeout, un-register is taking too long"), RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
            EXmppRegistrationState.Registering -> setChannelState(EXmppRegistrationState.RegistrationFailed, RegistrationChannelError(getChannel(), 1, "Internal timeout, register is taking too long"), RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
        }
    }

    /**
     * Only status events are queued as actions, with origin SDKCallback. onError and
     * onLicensingError only log and never change the channel state.
     */
    private val xmppAccountHandler = object : XmppAccountHandler.XmppAccountHandlerAdapter() {
        override fun onAccountStatusChangedEvent(xmppAccount: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent) {
            AccountsLog.d(TAG, "onAccountStatusChangedEvent status:${decodeXmppAccountStatus(msg.accountStatus)} error:${decodeXmppAccountError(msg.errorStatusCode)} ${msg.errorText} handle: ${xmppAccount.handle().get()}")
            putOnThread(StateChange.AccountStatus(msg, RegistrationRequestContext(RegistrationRequestContext.Origin("SDKCallback"))))
        }


        override fun onError(account: XmppAccount, msg: Xmpp.XmppAccountEvents.XmppErrorEvent) {
            AccountsLog.d(TAG, "onError ${msg.errorText}")

        }

        override fun onLicensingError(account: XmppAccount?, msg: Xmpp.XmppAccountEvents.XmppLicensingErrorEvent?) {
            AccountsLog.d(TAG, "onLicensingError")

        }
    }

    /**
     * Records the last request, not the SDK status; None means no request since creation or since
     * deletion.
     */
    private enum class InternalState {
        None,
        RegistrationRequested,
        UnregistrationRequested
    }

    companion object {
        private const val TAG = "XmppRegistrationChannelImpl"

        /**
         * These are the global settings read here: ImPresence gates registration, and Allow3gCall
         * is part of the mobile-data check in registration and in status handling.
         */
        val GlobalSettings: Set<ESetting> = EnumSet.of(ESetting.Allow3gCall, ESetting.ImPresence)
    }
}
