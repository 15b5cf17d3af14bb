/*
 * Runs the remote SMS sync connection as one registration channel, reporting its progress through
 * the shared state held by AbstractRegistrationChannel. registerAction moves the state to
 * Connecting, starts the SmsSyncModule and subscribes to the module's state stream. Each emission
 * is wrapped as a ConnectionStatus action and passed to putOnThread; stateChangeAction later maps
 * it to a channel state. unregisterAction and deleteAction set Disconnected, and
 * stateChangeTimeout turns a Connecting state that takes too long into ConnectionFailed.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync

import android.content.Context

import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.remotestorage.smssync.SmsSyncModule
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.rendator.sdk.android.SipPhoneAndroid

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.EnumSet

class RemoteSyncRegistrationChannelImpl(
        context: Context,
        private val sipPhoneAndroid: SipPhoneAndroid,
        private val accountData: AccountData,
        observer: IRegistrationChannelObserver,
        id: String,
        private val settings: ISettingsReader<ESetting>,
        imData: ImData
): AbstractRegistrationChannel(
        context,
        sipPhoneAndroid,
        accountData,
        observer,
        id
) {


    /**
     * Each channel instance gets its own module, which is released only in destroy().
     */
    private val smsModule: SmsSyncModule = SmsSyncModule(accountData, sipPhoneAndroid, imData)
    /**
     * Holds the current subscription to the module's state stream; each registerAction replaces
     * it.
     */
    private var mRemoteSyncDisposable: Disposable? = null

    companion object {
        private const val TAG = "RemoteSyncRegistrationChannelImpl"

        /**
         * Lives in the companion object, so every instance returns this same set from
         * getGlobalSettings.
         */
        val globalSettings: Set<ESetting> = EnumSet.of(ESetting.FeatureRemoteSync, ESetting.Allow3gCall,
                ESetting.ImPresence)
        /**
         * Both Failed and None map to ConnectionFailed. Because the when is used as an expression
         * over the enum, a new ERemoteSyncState value will not compile until it is mapped here.
         */
        private fun mapSdkConnectionStateToChannelState(currentState: ERemoteSyncState): ERemoteSyncRegistrationState {
            return when (currentState) {
                ERemoteSyncState.Connected -> ERemoteSyncRegistrationState.Connected
                ERemoteSyncState.Disconnected -> ERemoteSyncRegistrationState.Disconnected
                ERemoteSyncState.Connecting -> ERemoteSyncRegistrationState.Connecting
                ERemoteSyncState.Failed -> ERemoteSyncRegistrationState.ConnectionFailed
                ERemoteSyncState.None -> ERemoteSyncRegistrationState.ConnectionFailed
            }
        }
    }

    init {
        // The channel starts as Disconnected. The typedState cast below depends on the state
        // always holding an ERemoteSyncRegistrationState.
        mState = ERemoteSyncRegistrationState.Disconnected
    }

    /**
     * Throws ClassCastException if the base class state ever holds a different type.
     */
    private val typedState: ERemoteSyncRegistrationState
        get() = state as ERemoteSyncRegistrationState

    override fun getChannel(): ERegistrationChannel {
        return ERegistrationChannel.RemoteSync
    }

    override fun getAccountSettings(): Set<EAccountSetting> {
        return EnumSet.of(
                EAccountSetting.UserName, EAccountSetting.RemoteSyncPassword,
                EAccountSetting.RemoteSyncEnabled, EAccountSetting.RemoteSyncSupported,
                EAccountSetting.RemoteSyncServer, EAccountSetting.Disable3gCallAcc)
    }

    override fun getGlobalSettings(): Set<ESetting> {
        return globalSettings
    }

    /**
     * Creating the channel only logs, so the state stays at its initial Disconnected.
     */
    override fun createAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "createAction - origin: " + action.requestContext.origin.name)
    }

    override fun deleteAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "deleteAction - origin: " + action.requestContext.origin.name)
        // Only the state changes here; the module itself is released in destroy().
        setTypedState(ERemoteSyncRegistrationState.Disconnected, null, action.requestContext)
    }

    override fun registerAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "registerAction - origin: " + action.requestContext.origin.name)
        // When the feature is off, the state stays the same and no connection starts.
        if (!settings.getBool(ESetting.FeatureRemoteSync)) {
            CrashInDebug.with(TAG, "Feature is turned off.")
            return
        }
        // Connecting is set before connect() so that stateChangeTimeout, if it fires, finds
        // Connecting and can convert it to ConnectionFailed.
        setTypedState(ERemoteSyncRegistrationState.Connecting, null, action.requestContext)

        smsModule.connect()
        // Disposing the previous subscription stops a second register call from leaving two
        // subscribers that each post the same state changes.
        mRemoteSyncDisposable?.dispose()
        mRemoteSyncDisposable = smsModule.state
                .subscribe(Consumer<ERemoteSyncState> { state ->
                    Log.d(TAG, "onconnectionstate: " + state)
                    // stateChangeAction casts every StateChange to ConnectionStatus, and it is the
                    // only subclass, so that cast holds. Stream errors are only logged and leave
                    // the state unchanged.
                    putOnThread(StateChange.ConnectionStatus(state, RegistrationRequestContext(RegistrationRequestContext.Origin("Remote sync observable"))))
                }, Consumer<Throwable> { error ->
                    Log.e(TAG, "Remote sync state error: $error")
                })
    }

    override fun unregisterAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "unregisterAction - origin: " + action.requestContext.origin.name)
        // The state becomes Disconnected even when the feature is off, but the module is
        // disconnected only when the feature is on.
        setTypedState(ERemoteSyncRegistrationState.Disconnected, null, action.requestContext)
        if (!settings.getBool(ESetting.FeatureRemoteSync))
            return
        AccountsLog.d(TAG, "Disconnecting.")
        smsModule.disconnect()
    }

    override fun stateChangeAction(action: RegistrationAction) {
        // Throws if any action other than a ConnectionStatus reaches this method.
        val stateChange = action as StateChange.ConnectionStatus
        AccountsLog.d(TAG, "stateChangeAction - origin: " + stateChange.requestContext.origin.name)
        // For example, an emitted Failed or None becomes ConnectionFailed, with no error object
        // attached.
        setTypedState(mapSdkConnectionStateToChannelState(stateChange.msg), null, stateChange.requestContext)

    }

    override fun stateChangeTimeout() {
        AccountsLog.d(TAG, "stateChangeTimeout")
        // Only a pending Connecting is failed. Any other state means the timeout was unexpected
        // and is reported only in debug builds.
        when (typedState) {
            ERemoteSyncRegistrationState.Connecting -> setTypedState(
                    ERemoteSyncRegistrationState.ConnectionFailed,
                    RegistrationChannelError(channel, 1,
                            "Internal timeout, register is taking too long."),
                    RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
            else -> CrashInDebug.with(TAG, "Unexpected call. State: $typedState")
        }
    }

    /**
     * Logs the current state before setState replaces it, so the log shows both the old and the
     * new value.
     */
    private fun setTypedState(newState: ERemoteSyncRegistrationState, error: IRegistrationChannelError?, requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "New state: $newState, current state: $state")
        setState(newState, error, requestContext)

    }

    /**
     * The base class is torn down first, then the SMS sync module is destroyed.
     */
    override fun destroy(requestContext: RegistrationRequestContext?) {
        super.destroy(requestContext)
        smsModule.destroy()
    }

    /**
     * The private constructor limits subclasses to the nested ConnectionStatus, each of which is
     * tagged with ERegistrationAction.StateChange.
     */
    private abstract class StateChange private constructor(requestContext: RegistrationRequestContext) : RegistrationAction(ERegistrationAction.StateChange, requestContext)  {
        class ConnectionStatus(val msg: ERemoteSyncState, requestContext: RegistrationRequestContext) : StateChange(requestContext)
    }
}
