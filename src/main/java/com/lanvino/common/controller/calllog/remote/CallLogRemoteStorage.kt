/*
 * Keeps a remote call-history sync module alive only while the sync settings and SIP accounts
 * allow it, and forwards call-log actions to it. Settings changes, account changes and
 * onSipPhoneReady all lead into invalidate, which decides whether to build or tear down the
 * Module. Building needs the SipRemoteSyncApi taken from the phone, so no module can exist before
 * onSipPhoneReady has run. While a module exists, its state stream is relayed through a private
 * subject and mirrored in currentState. While none exists, each requested action is persisted as a
 * SyncEntity row instead.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.android.SipPhoneAndroid
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Is responsible for
 * - initializing and destroying sync module
 * - observing sync state
 * - passing sync actions to module or persisting them locally if module was not initialized
 */
class CallLogRemoteStorage(
        private val settings: Settings,
        private val accounts: IAccounts,
        private val baseDao: CallLogBaseDao,
        private val hardDelete: HardDelete,
        private val syncDao: SyncDao) : ISettingsObserver, IAccountsChangeObserver {
    private val TAG = "CallLogRemoteStorage"
    private var module: Module? = null
    /**
     * Relays the module's states; a PublishSubject replays nothing, so a late subscriber should
     * read currentState for the latest value.
     */
    private val stateSub = PublishSubject.create<ERemoteSyncState>()
    val state: Observable<ERemoteSyncState>
    private var stateDisposable: Disposable? = null
    var currentState: ERemoteSyncState = ERemoteSyncState.Disconnected
        private set

    init {
        // Only changes to these four settings trigger onSettingsChanged, and they are exactly the
        // ones canUseSync reads.
        settings.attachWeakObserver(
                this,
                mutableSetOf(
                        ESetting.FeatureRemoteSync,
                        ESetting.UseCallHistoryStrettoSync,
                        ESetting.CallHistoryStrettoSyncUrl,
                        ESetting.CallHistoryStrettoSyncPassword))
        accounts.attachChangeObserver(this)
        // Serialized so emissions reach subscribers one at a time, and hidden so callers cannot
        // push values into the subject.
        state = stateSub.toSerialized().hide()
        currentState = ERemoteSyncState.Disconnected
    }

    fun onSipPhoneReady(phone: SipPhoneAndroid) {
        // Stored before invalidate because createModule builds nothing without an api.
        api = SipRemoteSyncApi.get(phone)
        invalidate()
    }

    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
        invalidate()
    }

    override fun onAccountsChanged(changes: AccountsChangeInfo?) {
        // A null change, or one that neither adds nor removes accounts, leaves the module as it
        // is.
        if (changes?.hasAddedAccounts() == true || changes?.hasRemovedAccounts() == true) {
            invalidate()
        }
    }

    private fun invalidate() {
        // Creation is checked first, so when both checks could hold, a missing module gets built
        // rather than disposed.
        if (shouldCreateModule()) {
            createModule()
        } else if (shouldDestroyModule()) {
            disposeModule()
        }
    }

    private fun shouldCreateModule(): Boolean =
            module == null && canUseSync() && accounts.getAccounts { it.type == EAccountType.Sip }.isNotEmpty()

    private fun shouldDestroyModule(): Boolean =
            (module != null && !canUseSync()) || accounts.getAccounts { it.type == EAccountType.Sip }.isEmpty()

    /**
     * All four must hold, so an empty URL or password disables sync even with both flags on.
     */
    private fun canUseSync(): Boolean =
            settings.getBool(ESetting.FeatureRemoteSync) &&
            settings.getBool(ESetting.UseCallHistoryStrettoSync) &&
            settings.getStr(ESetting.CallHistoryStrettoSyncUrl).isNotEmpty() &&
            settings.getStr(ESetting.CallHistoryStrettoSyncPassword).isNotEmpty()


    private var api: SipRemoteSyncApi? = null

    private fun createModule() {
        Log.d(TAG, "Creating module")
        // While api is still null, module stays null and a later invalidate tries creation again.
        module = api?.let {
            Module(it, accounts, settings, baseDao, hardDelete, syncDao)
        }
        if (module == null) {
            Log.d(TAG, "Filed! SipRemoteSyncApi is null")
            return
        } else {
            Log.d(TAG, "Module created successfully")
        }
        // Each state the module emits is stored in currentState before it is pushed to subscribers
        // of state.
        stateDisposable = module?.state
                ?.subscribe({
                    currentState = it; stateSub.onNext(currentState)
                }, { e -> Log.e(TAG, "Module state stream", e) })
    }

    private fun disposeModule() {
        Log.d(TAG, "Destroying module")
        // The module is disposed before its state subscription is cut.
        module?.dispose()
        module = null
        stateDisposable?.dispose()
    }

    fun destroy() {
        Log.d(TAG, "Destroy called")
        // Observers are detached after the module is gone, so no later settings or account change
        // can rebuild it.
        disposeModule()
        settings.detachObserver(this)
        accounts.detachChangeObserver(this)
    }

    fun add(id: Long) {
        if (module == null) {
            // Without a module, the action is persisted in the sync table instead of being sent.
            syncDao.put(SyncEntity(callLogId = id, action = Action.SYNC_ITEM))
        } else {
            module!!.add(id)
        }
    }

    fun add(id: List<Long>) {
        if (module == null) {
            // Each id gets its own row, so a list of three ids produces three separate SYNC_ITEM
            // rows.
            id.forEach { i -> syncDao.put(SyncEntity(callLogId = i, action = Action.SYNC_ITEM)) }
        } else {
            module!!.add(id)
        }
    }

    fun markAsSeen(id: Long) {
        if (module == null) {
            syncDao.put(SyncEntity(callLogId = id, action = Action.MARK_AS_SEEN))
        } else {
            module!!.markAsSeen(id)
        }
    }

    fun markAsSeen(ids: List<Long>) {
        if (module == null) {
            ids.forEach { id -> syncDao.put(SyncEntity(callLogId = id, action = Action.MARK_AS_SEEN)) }
        } else {
            module!!.markAsSeen(ids)
        }
    }

    fun deleteEntity(id: Long) {
        if (module == null) {
            // Deletion requests are also persisted while the module is absent, stored as
            // DELETE_ITEM.
            syncDao.put(SyncEntity(callLogId = id, action = Action.DELETE_ITEM))
        } else {
            module!!.remove(id)
        }
    }

    fun deleteEtities(ids: List<Long>) {
        if (module == null) {
            ids.forEach { id -> syncDao.put(SyncEntity(callLogId = id, action = Action.DELETE_ITEM)) }
        } else {
            module!!.remove(ids)
        }
    }
}
