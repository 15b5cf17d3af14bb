/*
 * Gives the UI a view of remote sync for each account. Two default methods read the account's sync
 * flag and the global feature flag. Implementations supply failure checks, one account's current
 * state and a combined stream of state changes; XmppSyncUiHelperImpl builds these from per-account
 * state observables.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

import io.reactivex.Observable

interface XmppSyncUiHelper {
    fun isSyncEnabledFor(account: Account) : Boolean = account.getData().getBool(EAccountSetting.RemoteSyncEnabled)
    fun isSyncFeatureOn(settings: Settings): Boolean = settings.getBool(ESetting.FeatureRemoteSync)

    fun anyConnectionFailing(accounts: IAccounts): Boolean

    val mergedState: Observable<ERemoteSyncState>
    fun getState(account: Account): ERemoteSyncState
}
