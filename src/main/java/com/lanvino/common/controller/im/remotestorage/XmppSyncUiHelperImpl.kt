/*
 * Tracks remote sync state for each account. add subscribes to an account's state stream, records
 * each value in accountStates and republishes it on one shared subject, which is exposed as
 * mergedState. getState and anyConnectionFailing read the recorded values.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.HashMap

class XmppSyncUiHelperImpl : XmppSyncUiHelper {
    private val TAG = "XmppSyncUiHelperImpl"

    /**
     * Entries stay in the map after remove, holding None.
     */
    private val accountStates = HashMap<Account, ERemoteSyncState>()
    private val accountDisp = HashMap<Account, Disposable>()
    private val stateSub = PublishSubject.create<ERemoteSyncState>()
    /**
     * All emissions go through this serialized wrapper, so values from several accounts' streams
     * reach subscribers one at a time.
     */
    private val serializedStateSub = stateSub.toSerialized()

    fun add(account: Account, state: Observable<ERemoteSyncState>) {
        // The account reads as Disconnected until its stream first emits.
        accountStates.put(account, ERemoteSyncState.Disconnected)
        accountDisp.put(account,
                state.subscribe({
                    accountStates.put(account, it)
                    serializedStateSub.onNext(it)
                }, { e ->
                    Log.d(TAG, "Error occurred on state stream for acc: " + account.identifier)
                    // An error ends the stream, so the account stays Failed until add runs again.
                    accountStates.put(account, ERemoteSyncState.Failed)
                    serializedStateSub.onNext(ERemoteSyncState.Failed)
                }))
    }

    fun remove(account: Account) {
        accountStates.put(account, ERemoteSyncState.None)
        accountDisp.get(account)?.dispose()
    }

    /**
     * Like its PublishSubject source, this replays nothing: late subscribers see only later
     * changes.
     */
    override val mergedState: Observable<ERemoteSyncState> = serializedStateSub.hide()

    override fun getState(account: Account): ERemoteSyncState {
        if(!account.getBool(EAccountSetting.RemoteSyncEnabled)) CrashInDebug.with(TAG, "Sync is not enabled for this account")
        // An Unregistered account always yields None; otherwise the stored value is returned, or
        // Failed if add was never called for the account.
        return if(account.getState() == ERegistrationState.Unregistered) {
            ERemoteSyncState.None
        } else
            accountStates.getOrElse(account, { ERemoteSyncState.Failed })
    }

    override fun anyConnectionFailing(accounts: IAccounts): Boolean {
        val accounts = accounts.getAccounts(IAccountsFilter {
            it.getType() == EAccountType.Xmpp &&
                    it.getState() == ERegistrationState.Registered &&
                    it.getBool(EAccountSetting.RemoteSyncEnabled)
        })
        // Only registered XMPP accounts with sync on are checked, so getState never takes its
        // Unregistered branch here; if there are no such accounts, the result is false.
        if (accounts.isEmpty()) return false
        return accounts.any { getState(it) == ERemoteSyncState.Failed }
    }
}
