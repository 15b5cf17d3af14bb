/*
 * Connects local XMPP messaging to remote sync servers. Channel state changes for XMPP accounts
 * with remote sync enabled create, share or tear down one Module per sync server URL, each
 * wrapping a RemoteSyncConnection. Local changes to messages and conversations arrive through the
 * accept, add, remove and updateAsSeen overloads. Each change is first stored as a
 * SyncRequestEntity through the storage's syncDao, gets its generated id copied back, and is then
 * handed to every Module. The storage supplier must be set through initStorage before any of these
 * run, and api is filled asynchronously from the SIP stack stream, so channel events are ignored
 * until it exists.
 */
package com.lanvino.common.controller.im.remotestorage

import android.app.Application

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isFileTransfer
import com.lanvino.common.controller.im.storiodb.sync.RecordType
import com.lanvino.common.controller.im.storiodb.sync.RequestType
import com.lanvino.common.controller.im.storiodb.sync.SyncRequestEntity
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.remotesync.ThreadSyncHandler
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.rendator.sdk.SipPhone
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.pb.Remotesync
import com.rendator.sdk.pb.WebSocketSettings

import io.reactivex.disposables.Disposable

import java.util.concurrent.Executor

/**
 * The FeatureRemoteSync setting is read only during construction; with it off, no observer, sync
 * module or SIP subscription is attached, and turning the setting on later does nothing for this
 * instance.
 */
class RemoteSyncMessagesModule(
    private val application: Application,
    private val accounts: IAccounts,
    private val imData: ImData,
    private val settings: Settings,
    private val executor: Executor
) : IAccountsStateObserver, SyncModule, SyncExecutor, AcceptSyncItemVisitor {

    private val TAG = "RemoteSyncMessagesModule"
    /**
     * Each value from the SIP stack stream replaces this reference, and only connections created
     * after that receive the new value.
     */
    private lateinit var api: SipRemoteSyncApi
    private var apiDisposable: Disposable? = null
    /**
     * The supplier is invoked on every use rather than held as an instance; accessing it before
     * initStorage has run, including when a new Module is built, throws because of lateinit.
     */
    private lateinit var storage: () -> ImLocalStorage

    /**
     * Holds one entry per distinct sync server URL: a registration reuses the entry whose
     * connection matches the account's server, and the last account's unregistration removes it.
     */
    private val modules: MutableSet<Module> = mutableSetOf()

    /**
     * Keeps its initial value if the device id lookup throws, and whatever it holds is sent as the
     * device hash in every new connection's settings.
     */
    private var deviceHash: String = ""
    /**
     * Tracks the Module state shown for each account: entries are added when an account registers
     * and removed when it unregisters or fails.
     */
    val uiHelper = XmppSyncUiHelperImpl()
    private val feature: Boolean
        get() = settings.getBool(ESetting.FeatureRemoteSync)

    init {
        Log.d(TAG, "Init")
        init()
    }

    private fun init() {
        if (!feature) {
            Log.d(TAG, "Feature off skipping initialization.")
            return
        }
        Log.d(TAG, "Feature on starting initialization")
        accounts.attachStateObserver(this)
        // Errors are only logged, and an error ends the stream, so api then keeps its last value
        // or stays uninitialised.
        apiDisposable = SipStackManagerInstanceObservable.getObservable()
            .doOnNext {
                Log.d(TAG, "StackManager initialized!")
            }
            .subscribe({ value ->
                api = SipRemoteSyncApi.get(value.sipPhone as SipPhone)
            }, { error ->
                Log.e(TAG, "Error on SipStackManager new value stream", error)
            })

        imData.attachSyncModule(this)
        initDeviceHash()
        Log.d(TAG, "Initialization finished")
    }

    /**
     * The exception is caught and logged, so construction continues even when the device id cannot
     * be read.
     */
    private fun initDeviceHash() {
        try {
            deviceHash = Utils.System.getHashedDeviceId(application.applicationContext)
        } catch (e: Exception) {
            Log.e(TAG, "Currently, application will not be entered without phone permission", e)
        }
    }


    /**
     * Reverses init: it detaches from accounts and imData, disconnects and destroys every Module,
     * empties the set and disposes the SIP subscription; when the feature was off, apiDisposable
     * is null and the dispose call is skipped.
     */
    fun destroyInstance() {
        Log.d(TAG, "Destroy instance called...shutting down")
        accounts.detachStateObserver(this)
        imData.detachSyncModule(this)
        modules.forEach { module ->
            module.connection.disconnect()
            module.destroyInstance()
        }
        modules.clear()
        apiDisposable?.dispose()
    }

    /**
     * Example: two XMPP accounts with the same sync server both register; the first creates a
     * Module and connects it, and the second is added to that connection's accounts. When one
     * unregisters, it is only removed from the list. When the remaining one unregisters, the
     * connection is disconnected and the Module is dropped.
     */
    override fun onChannelStateChanged(
        account: Account,
        channel: AbstractRegistrationManager.RegistrationChannelId,
        state: IRegistrationChannelState
    ) {
        // The api is set asynchronously once the SIP stack is available.
        if (!::api.isInitialized) {
            return
        }
        if (account.type != EAccountType.Xmpp) {
            return
        }

        if (!account.data.getBool(EAccountSetting.RemoteSyncEnabled)) {
            return
        }
        when (state.state) {
            ERegistrationState.Registered -> {
                // Accounts are grouped by server URL only, so accounts sharing a server also share
                // one connection and its password and device settings from the first account.
                val module = modules.firstOrNull {
                    it.connection.isSameUrl(
                        account.data.getStr(
                            EAccountSetting.RemoteSyncServer
                        )
                    )
                }
                if (module == null) {
                    val connectionSettings = generateSettings(account)
                    // The connection is attached to the module before the module joins the set and
                    // connects, so later add, remove or updateAsSeen calls that iterate modules
                    // find it already wired.
                    val newModule = Module(storage)
                    val handler = ThreadSyncHandler(
                        newModule,
                        executor
                    )
                    val newConnection = RemoteSyncConnection(api, handler)
                    newConnection.configure(
                        connectionSettings
                    )
                    newModule.connection = newConnection
                    modules.add(newModule)
                    newConnection.connect()
                    uiHelper.add(account, newModule.state)
                } else {
                    // Reusing a connection keeps the settings generated for the first account;
                    // only this account's SyncAccount is appended.
                    module.connection.addAccounts(listOf(SyncAccount(account.data)))
                    uiHelper.add(account, module.state)
                }
            }
            ERegistrationState.Unregistered,
            ERegistrationState.RegistrationFailed -> {
                // With no modules there is nothing to detach, and the debug crash below is not
                // triggered.
                if (modules.isEmpty()) return
                val syncAccount = SyncAccount(account.data)
                // The lookup relies on SyncAccount equality, since a new SyncAccount is built from
                // the account data rather than the stored instance.
                val module = modules.firstOrNull {
                    it.connection.accounts.any { it == syncAccount }
                }
                if (module == null) {
                    // A missing module is reported through CrashInDebug, and then the event is
                    // ignored without touching uiHelper.
                    CrashInDebug.with(TAG, "Module was never created for this syncable account!")
                    return
                }
                // Other accounts still use this connection, so only this account is removed; the
                // connection is closed only when it is the last one.
                if (module.connection.accounts.size > 1) {
                    module.connection.removeAccount(listOf(syncAccount))
                } else {
                    module.connection.disconnect()
                    module.destroyInstance()
                    modules.remove(module)
                }
                uiHelper.remove(account)
            }
            else -> {}
        }
    }


    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // Registration changes are handled in onChannelStateChanged.
    }

    /**
     * Builds the settings for a connection's first account: the WebSocket URL and password come
     * from the account's remote sync settings, JSON payload logging is off, and the device info
     * carries the hash, the verbose device model and the platform name.
     */
    private fun generateSettings(account: Account): RemoteSyncConnection.Settings {
        val websocketSettings = WebSocketSettings().apply {
            webSocketURL = account.data.getStr(EAccountSetting.RemoteSyncServer)
            isLogJSONPayload = false
        }

        val deviceInfo = Remotesync.ClientDeviceInfo().apply {
            clientDeviceHash = deviceHash
            clientDeviceName = Utils.getDevice(BriaGraph.application.applicationContext).deviceModelVerbose
            clientDevicePlatform = "Android"
        }

        return RemoteSyncConnection.Settings(
            webSocketSettings = websocketSettings,
            deviceInfo = deviceInfo,
            password = account.data.getStr(EAccountSetting.RemoteSyncPassword),
            accounts = listOf(
                SyncAccount(account.data)
            )
        )
    }

    /**
     * The task receives this instance both to decide whether it applies and to run, so the task
     * chooses which accept, add, remove or updateAsSeen overloads are used.
     */
    override fun execute(task: SyncTask) {
        Log.d(TAG, "Received sync task")
        if (task.shouldHandle(this)) {
            Log.d(TAG, "Executing sync task")
            task.execute(this)
        } else {
            Log.d(TAG, "Task rejected")
        }
    }

    companion object {
        const val REMOTE_SYNC_IM_COUNT = 50
    }

    /**
     * The supplier must be set before any of the item methods or a new Module uses storage.
     */
    override fun initStorage(storage: () -> ImLocalStorage) {
        this.storage = storage
    }

    /**
     * The checks run in this order: file transfers, items whose conversation is missing (flagged
     * in debug builds) and non-XMPP conversations are rejected. Any incoming message passes, and
     * an outgoing one passes only with status 2, 4 or 6; for example, an outgoing message with
     * status 3 is rejected.
     */
    override fun accept(item: InstantMessageData): Boolean {
        if (item.isFileTransfer()) return false
        val conversation = this.storage.invoke().getConversationById(item.conversationId)
        if (conversation == null) {
            CrashInDebug.with(TAG, "Unable to find conversation for item")
            return false
        }
        if (!conversation.isXmpp()) {
            return false
        }
        return item.isIncoming || item.status == 2 || item.status == 4 || item.status == 6
    }

    /**
     * Every item is checked, not just until the first rejection, because map runs over the whole
     * list first. An empty list is accepted.
     */
    override fun accept(items: List<InstantMessageData>): Boolean {
        return items.map {
            accept(it)
        }.fold(true) { acc, b -> acc && b }
    }

    override fun accept(item: ImConversationData): Boolean {
        return item.isXmpp()
    }

    /**
     * The entity is persisted first so that it carries its database id before any module sees it,
     * and every module receives that same entity instance.
     */
    override fun add(item: InstantMessageData) {
        val entity = SyncRequestEntity.generateFrom(
            item,
            RequestType.SYNC_ITEM
        )
        val newId = this.storage.invoke().syncDao.add(entity)
        entity.id = newId

        modules.forEach {
            it.add(item, entity)
        }
    }

    /**
     * Each item is stored one at a time, then every module receives the whole list in one call;
     * with no modules, the requests are still stored.
     */
    override fun add(items: List<InstantMessageData>) {
        val newList = mutableListOf<Pair<InstantMessageData, SyncRequestEntity>>()
        items.forEach { item ->
            val entity = SyncRequestEntity.generateFrom(
                item,
                RequestType.SYNC_ITEM
            )
            val newId = this.storage.invoke().syncDao.add(entity)
            entity.id = newId
            newList.add(Pair(item, entity))
        }

        modules.forEach {
            it.add(newList)
        }
    }

    /**
     * If a SYNC_ITEM request for this message is still pending, the message and that request are
     * deleted locally and modules are not called; otherwise a DELETE_ITEM request is stored and
     * dispatched.
     */
    override fun remove(item: InstantMessageData) {
        val pendingRequest = storage.invoke().syncDao.getPendingRequest(
            recordId = item.id,
            request = RequestType.SYNC_ITEM,
            recordType = RecordType.IM
        )

        if (pendingRequest != null) {
            storage.invoke().removeMessage(item)
            storage.invoke().syncDao.delete(pendingRequest)
            return
        }

        val entity = SyncRequestEntity.generateFrom(
            item,
            RequestType.DELETE_ITEM
        )
        val newId = this.storage.invoke().syncDao.add(entity)
        entity.id = newId
        modules.forEach {
            it.remove(item, entity)
        }
    }

    override fun remove(items: List<InstantMessageData>) {
        val newList = mutableListOf<Pair<InstantMessageData, SyncRequestEntity>>()
        items.forEach { item ->

            if (item.serverId == null || item.serverId == 0L) {
                val pendingRequest = storage.invoke().syncDao.getPendingRequest(
                    recordId = item.id,
                    request = RequestType.SYNC_ITEM,
                    recordType = RecordType.IM
                )

                if (pendingRequest != null) {
                    storage.invoke().removeMessage(item)
                    storage.invoke().syncDao.delete(pendingRequest)
                    // This skips only the current item; the others are still processed, and
                    // modules receive the list even if it ends up empty.
                    return@forEach
                }
            }

            val entity = SyncRequestEntity.generateFrom(
                item,
                RequestType.DELETE_ITEM
            )
            val newId = this.storage.invoke().syncDao.add(entity)
            entity.id = newId
            newList.add(Pair(item, entity))
        }
        modules.forEach {
            it.remove(newList)
        }
    }

    override fun updateAsSeen(item: InstantMessageData) {
        // The single-item check runs regardless of serverId.
        val pendingRequest = storage.invoke().syncDao.getPendingRequest(
            recordId = item.id,
            request = RequestType.SYNC_ITEM,
            recordType = RecordType.IM
        )

        if (pendingRequest != null) {
            // if pending request exists that means that there is a "fire & forget" callback.
            return
        }

        val entity = SyncRequestEntity.generateFrom(
            item,
            RequestType.UPDATE_AS_SEEN
        )
        val newId = this.storage.invoke().syncDao.add(entity)
        entity.id = newId

        modules.forEach {
            it.updateAsSeen(item, entity)
        }
    }

    override fun updateAsSeen(items: List<InstantMessageData>) {
        val newList = mutableListOf<Pair<InstantMessageData, SyncRequestEntity>>()

        items.forEach { item ->
            if (item.serverId != null && item.serverId == 0L) {
                val pendingRequest = storage.invoke().syncDao.getPendingRequest(
                    recordId = item.id,
                    request = RequestType.SYNC_ITEM,
                    recordType = RecordType.IM
                )

                if (pendingRequest != null) {
                    // if pending request exists that means that there is a "fire & forget" callback.
                    return@forEach
                }
            }

            val entity = SyncRequestEntity.generateFrom(
                item,
                RequestType.UPDATE_AS_SEEN
            )
            val newId = this.storage.invoke().syncDao.add(entity)
            entity.id = newId

            newList.add(Pair(item, entity))

        }
        modules.forEach {
            it.updateAsSeen(newList)
        }
    }


    /**
     * Before the DELETE_ITEM request is stored, the conversation's pending UPDATE_AS_SEEN request
     * and all of its pending IM requests are deleted from storage, so none of them remain queued
     * alongside the deletion.
     */
    override fun remove(conversation: ImConversationData) {

        val pendingRequest = storage.invoke().syncDao.getPendingRequest(
            recordId = conversation.id,
            request = RequestType.UPDATE_AS_SEEN,
            recordType = RecordType.CONVERSATION
        )

        if (pendingRequest != null) {
            // this request is pointless as conversation is going to be removed anyway.
            storage.invoke().syncDao.delete(pendingRequest)
        }

        val openRequests = storage.invoke().syncDao.getAllPendingImRequestsByConversation(
            conversationId = conversation.id
        )

        if (openRequests.isNotEmpty()) {
            // requests will be lost as conversation should be remove anyway
            storage.invoke().syncDao.delete(entity = openRequests.map { it.requset })
        }

        val entity = SyncRequestEntity.generateFrom(
            conversation,
            RequestType.DELETE_ITEM
        )
        val newId = this.storage.invoke().syncDao.add(entity)
        entity.id = newId

        modules.forEach {
            it.remove(conversation, entity)
        }
    }

    /**
     * Unlike the message variant, this does not check for pending requests, so each call stores
     * and dispatches a new UPDATE_AS_SEEN request.
     */
    override fun updateAsSeen(conversation: ImConversationData) {
        val syncQueueRequest = SyncRequestEntity.generateFrom(
            conversation,
            RequestType.UPDATE_AS_SEEN
        )
        val newId = this.storage.invoke().syncDao.add(syncQueueRequest)
        syncQueueRequest.id = newId

        modules.forEach {
            it.updateAsSeen(conversation, syncQueueRequest)
        }
    }

    /**
     * Nothing is stored here; offset and count are passed unchanged to every module, and with no
     * modules the call does nothing.
     */
    override fun fetchMoreMessages(conversation: ImConversationData, offset: Int, count: Int) {

        modules.forEach {
            it.fetchMoreMessages(conversation, offset, count)
        }

    }

}
