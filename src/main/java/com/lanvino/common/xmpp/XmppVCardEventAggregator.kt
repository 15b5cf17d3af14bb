package com.lanvino.common.xmpp

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.rendator.sdk.pb.Xmppvcard

/** Gathers the vCard answers of every XMPP account, each tagged with the account's identifier. */
class XmppVCardEventAggregator {

    interface IObserver {
        fun onVCardFetched(accountIdentifier: String, evt: Xmppvcard.XmppVCardEvents.VCardFetchedEvent)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver>
        get() = mObservable

    fun onVCardFetched(accountIdentifier: String, evt: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) {
        mObservable.notifyObservers { it.onVCardFetched(accountIdentifier, evt) }
    }
}
