package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.rendator.sdk.SipPresenceApi
import com.rendator.sdk.handler.SipPresenceHandler
import com.rendator.sdk.pb.Presence
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the presence subscriptions for SIP buddies, one per buddy key, and tells observers the
 * presence reported for each remote end. A new subscription starts out Unknown until the remote
 * end reports; a cancelled one is dropped and reported Unknown once more. Each key is subscribed
 * through the registered SIP account on its server, at once or when such an account registers.
 */
class SipBuddyPresenceController(private val accounts: IAccounts, private val sipBuddyAccounts: SipBuddyAccounts) {

    interface IObserver {
        fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()
    private val mSubscriptions = ConcurrentHashMap<SipChatParticipantKey, BuddyPresence>()

    /** The SDK's reports reach every key with the reported address. */
    private val mSdkHandler = object : SipPresenceHandler {
        override fun onPresenceChanged(api: SipPresenceApi, event: Presence.PresenceEvents.PresenceChangedEvent) {
            val status = ImpsUtils.getXmppUIPresenceStatusFromJni(event.presenceType, event.userActivityGeneralType, 0)
            mSubscriptions.keys.filter { it.formattedAsEmailAddress.equals(event.address, ignoreCase = true) }
                .forEach { onRemotePresence(it, BuddyPresence(status, event.presenceStatusText)) }
        }
    }

    private val mAccountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            if (account.type == EAccountType.Sip && state == ERegistrationState.Registered) mSubscriptions.keys.forEach { subscribe(it) }
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    init {
        accounts.attachStateObserver(mAccountsStateObserver)
    }

    val observable: IObservable<IObserver>
        get() = mObservable

    /** Makes the subscriptions exactly the given keys: new keys are subscribed, missing ones cancelled. */
    fun updateSipSubscriptions(keys: Set<SipChatParticipantKey>) {
        for (key in mSubscriptions.keys.toList()) {
            if (key !in keys) cancelAllSipSubscriptions(key)
        }
        for (key in keys) {
            if (mSubscriptions.putIfAbsent(key, UNKNOWN) == null) {
                Log.d(TAG, "Subscribed to presence of $key")
                notifyPresence(key, UNKNOWN)
                subscribe(key)
            }
        }
    }

    fun cancelAllSipSubscriptions(key: SipChatParticipantKey) {
        if (mSubscriptions.remove(key) != null) {
            Log.d(TAG, "Cancelled presence subscription of $key")
            presenceApi(key)?.unsubscribe(key.formattedAsEmailAddress)
            notifyPresence(key, UNKNOWN)
        }
    }

    /** Called with the presence a remote end reports; ignored for keys not subscribed. */
    fun onRemotePresence(key: SipChatParticipantKey, presence: BuddyPresence) {
        if (mSubscriptions.replace(key, presence) != null) {
            notifyPresence(key, presence)
        }
    }

    fun getPresence(key: SipChatParticipantKey): BuddyPresence? = mSubscriptions[key]

    private fun presenceApi(key: SipChatParticipantKey): SipPresenceApi? =
        SipPresenceApi.get(sipBuddyAccounts.findRegisteredAccountForServer(key.server).asNullable()?.sdkSipAccount)

    private fun subscribe(key: SipChatParticipantKey) {
        val api = presenceApi(key) ?: return
        api.addHandler(mSdkHandler)
        api.subscribe(key.formattedAsEmailAddress)
    }

    private fun notifyPresence(key: SipChatParticipantKey, presence: BuddyPresence) {
        mObservable.notifyObservers { it.onRemoteSipEndPresenceChanged(key, presence) }
    }

    companion object {
        private const val TAG = "SipBuddyPresenceCtrl"
        private val UNKNOWN = BuddyPresence(EPresenceStatus.Unknown, "")
    }
}
