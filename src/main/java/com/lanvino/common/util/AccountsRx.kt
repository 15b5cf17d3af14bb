/*
 * Bridges the IAccounts change-observer callback into RxJava streams. The constructor registers
 * one observer that fans each AccountsChangeInfo out to per-kind subjects: one event per added or
 * removed account, one per changed setting of an updated account, the primary account when it
 * changed, and finally the full account list. The subjects are serialized so that onNext calls
 * from different threads are delivered in order. The list subject replays its latest value to new
 * subscribers, while the others emit only later events.
 */
package com.lanvino.common.util

import android.annotation.SuppressLint
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.settings.EAccountSetting
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class AccountsRx @SuppressLint("CheckResult") constructor(accounts: IAccounts) {

    private val addedAccountsSubject: Subject<Account> = PublishSubject.create<Account>().toSerialized()
    private val removedAccountsSubject: Subject<Account> = PublishSubject.create<Account>().toSerialized()
    private val updatedAccountsSubject: Subject<UpdateInfo> = PublishSubject.create<UpdateInfo>().toSerialized()
    /**
     * Wrapped in Optional because the primary account may be null and RxJava 2 subjects reject
     * null values.
     */
    private val primaryAccountChangeSubject: Subject<Optional<Account>> = PublishSubject.create<Optional<Account>>().toSerialized()
    /**
     * Seeded with the accounts present at construction, so a new subscriber receives the current
     * list immediately.
     */
    private val accountsChangedSubject: Subject<List<Account>> = BehaviorSubject.createDefault(accounts.getAccounts()).toSerialized()

    private val accountsChangeObserver: IAccountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {
            for (account in changes.getAddedAccounts()) {
                addedAccountsSubject.onNext(account)
            }

            for (account in changes.getRemovedAccounts()) {
                removedAccountsSubject.onNext(account)
            }

            for (account in changes.getUpdatedAccounts()) {
                // An updated account with three changed settings yields three UpdateInfo events,
                // each carrying the same account.
                for (change in changes.getChangedSettings(account)) {
                    updatedAccountsSubject.onNext(UpdateInfo(account, change))
                }
            }

            if (changes.isPrimaryAccountChanged()) {
                primaryAccountChangeSubject.onNext(Optional.fromNullable(accounts.getPrimaryAccount()))
            }

            // Emitted after the per-kind events of the same change, re-reading the full list from
            // accounts.
            accountsChangedSubject.onNext(accounts.getAccounts())
        }
    }

    /**
     * Attached once during construction; changes made before this point reach subscribers only
     * through the seeded list.
     */
    init {
        accounts.attachChangeObserver(accountsChangeObserver)
    }

    /**
     * Typed as Observable so callers get only the subscribe side of each subject.
     */
    val addedAccountsObservable: Observable<Account>
       get() = addedAccountsSubject

    val removedAccountsObservable: Observable<Account>
        get() = removedAccountsSubject

    val updatedAccountsObservable: Observable<UpdateInfo> //updated account and one of its changed settings
        get() = updatedAccountsSubject

    val primaryAccountObservable: Observable<Optional<Account>>
        get() = primaryAccountChangeSubject

    val accountsObservable: Observable<List<Account>>
        get() = accountsChangedSubject

    /**
     * Pairs an account with a single setting that changed on it.
     */
    data class UpdateInfo(val account: Account, val accountSetting: EAccountSetting)
}
