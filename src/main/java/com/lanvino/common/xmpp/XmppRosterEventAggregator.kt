package com.lanvino.common.xmpp

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.rendator.sdk.pb.Xmpproster
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Gathers the roster events of every XMPP account in one place, each tagged with the account's
 * identifier, for the buddy list and the add-buddy screen.
 */
class XmppRosterEventAggregator {

    interface IObserver {
        fun onRosterUpdate(accountIdentifier: String, sdk: XmppSdk, event: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent)

        /** Someone asked to see the account's presence. */
        fun onSubscriptionRequest(accountIdentifier: String, address: String, displayName: String?) {}
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    /** Roster errors as (address, error text). */
    private val mErrorSubject: Subject<Pair<String, String>> = PublishSubject.create<Pair<String, String>>().toSerialized()

    val observable: IObservable<IObserver>
        get() = mObservable

    val xmppRosterErrorEventObservable: Observable<Pair<String, String>>
        get() = mErrorSubject

    fun onRosterUpdate(accountIdentifier: String, sdk: XmppSdk, event: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {
        Log.d(TAG, "Roster update for $accountIdentifier: ${event.rosterList.size} items")
        mObservable.notifyObservers { it.onRosterUpdate(accountIdentifier, sdk, event) }
    }

    /** Entry point for an incoming subscription request of an account's roster. */
    fun onSubscriptionRequest(accountIdentifier: String, address: String, displayName: String?) {
        Log.d(TAG, "Subscription request for $accountIdentifier from $address")
        mObservable.notifyObservers { it.onSubscriptionRequest(accountIdentifier, address, displayName) }
    }

    fun onError(accountIdentifier: String, event: Xmpproster.XmppRosterEvents.ErrorEvent) {
        Log.w(TAG, "Roster error for $accountIdentifier: ${event.address} ${event.errorText}")
        mErrorSubject.onNext(Pair(event.address ?: "", event.errorText ?: ""))
    }

    companion object {
        private const val TAG = "XmppRosterEvents"
    }
}
