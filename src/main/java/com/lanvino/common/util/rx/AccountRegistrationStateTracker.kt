/*
 * Turns account registration callbacks into Rx streams: one for the overall account state and one
 * for each of the SIP, XMPP and XMPP proxy channels. The constructor attaches an observer to the
 * accounts, and each callback wraps the account and state in a small data class and pushes it to
 * the matching subject. The subjects are PublishSubjects, so a subscriber sees only changes made
 * after it subscribes.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AccountRegistrationStateTracker(accounts: IAccounts) {
    /**
     * Serialized so that onNext calls coming from several threads are emitted one at a time, as Rx
     * requires.
     */
    private val accountStateSubject = PublishSubject.create<AccountState>().toSerialized()
    private val sipSubject = PublishSubject.create<SipChannelAccountState>().toSerialized()
    private val xmppSubject = PublishSubject.create<XmppChannelAccountState>().toSerialized()
    private val xmppProxySubject = PublishSubject.create<XmppProxyChannelAccountState>().toSerialized()

    val accountStateObservable: Observable<AccountState> = accountStateSubject
    val sipChannelObservable: Observable<SipChannelAccountState> = sipSubject
    val xmppChannelObservable: Observable<XmppChannelAccountState> = xmppSubject
    val xmppProxyChannelObservable: Observable<XmppProxyChannelAccountState> = xmppProxySubject

    private val stateObserver = object: IAccountsStateObserver{
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            accountStateSubject.onNext(AccountState(account, state))
        }

        // Callbacks for any other channel kind are dropped; each cast assumes the state type
        // matches its channel, and a mismatched pair throws ClassCastException inside the
        // callback.
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            if(channel.channel == ERegistrationChannel.Sip) {
                val sipState = state as ESipRegistrationState
                sipSubject.onNext(SipChannelAccountState(account, sipState))
            }
            if(channel.channel == ERegistrationChannel.Xmpp) {
                val xmppState = state as EXmppRegistrationState
                xmppSubject.onNext(XmppChannelAccountState(account, xmppState))
            }
            if(channel.channel == ERegistrationChannel.XmppProxy) {
                val xmppProxyState = state as EXmppProxyRegistrationState
                xmppProxySubject.onNext(XmppProxyChannelAccountState(account, xmppProxyState))
            }
        }
    }

    /**
     * Must follow the subject and stateObserver declarations, because properties initialize in
     * declaration order and an earlier init would attach a null observer.
     */
    init {
        accounts.attachStateObserver(stateObserver)
    }

    /**
     * Being data classes, these compare by account and state, so operators such as
     * distinctUntilChanged treat two updates with equal values as the same.
     */
    data class AccountState(val account: Account, val state: ERegistrationState)
    data class SipChannelAccountState(val account: Account, val state: ESipRegistrationState)
    data class XmppChannelAccountState(val account: Account, val state: EXmppRegistrationState)
    data class XmppProxyChannelAccountState(val account: Account, val state: EXmppProxyRegistrationState)
}
