package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the presence subscriptions for SIP buddies, one per buddy key, and tells observers the
 * presence reported for each remote end. A new subscription starts out Unknown until the remote
 * end reports; a cancelled one is dropped and reported Unknown once more.
 */
class SipBuddyPresenceController(private val accounts: IAccounts) {

    interface IObserver {
        fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()
    private val mSubscriptions = ConcurrentHashMap<SipChatParticipantKey, BuddyPresence>()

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
            }
        }
    }

    fun cancelAllSipSubscriptions(key: SipChatParticipantKey) {
        if (mSubscriptions.remove(key) != null) {
            Log.d(TAG, "Cancelled presence subscription of $key")
        }
    }

    /** Called with the presence a remote end reports; ignored for keys not subscribed. */
    fun onRemotePresence(key: SipChatParticipantKey, presence: BuddyPresence) {
        if (mSubscriptions.containsKey(key)) {
            mSubscriptions[key] = presence
            notifyPresence(key, presence)
        }
    }

    fun getPresence(key: SipChatParticipantKey): BuddyPresence? = mSubscriptions[key]

    private fun notifyPresence(key: SipChatParticipantKey, presence: BuddyPresence) {
        mObservable.notifyObservers { it.onRemoteSipEndPresenceChanged(key, presence) }
    }

    companion object {
        private const val TAG = "SipBuddyPresenceCtrl"
        private val UNKNOWN = BuddyPresence(EPresenceStatus.Unknown, "")
    }
}
