/*
 * Bridges SMS conversations and their messages to a remote sync service. The constructor registers
 * the module with ImData, and initStorage must supply the storage provider before any accept, add,
 * remove or seen call runs. connect builds a Module over the remote sync API and relays its state
 * into the exposed state stream. Each mutation first persists a SyncRequestEntity through the sync
 * DAO, writes the returned id onto it, then hands the item and request to the Module. While
 * disconnected, the Module is null, so requests are only stored. A pending SYNC_ITEM request marks
 * a message the server has not yet received: deletes then stay local and seen updates are skipped.
 */
package com.lanvino.common.controller.im.remotestorage.smssync

import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.remotestorage.AcceptSyncItemVisitor
import com.lanvino.common.controller.im.remotestorage.SyncExecutor
import com.lanvino.common.controller.im.remotestorage.SyncModule
import com.lanvino.common.controller.im.remotestorage.SyncTask
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isFileTransfer
import com.lanvino.common.controller.im.storiodb.sync.RecordType
import com.lanvino.common.controller.im.storiodb.sync.RequestType
import com.lanvino.common.controller.im.storiodb.sync.SyncRequestEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.util.CrashInDebug
import com.rendator.sdk.Log
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.android.SipPhoneAndroid
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

class SmsSyncModule(private val data: AccountData, private val phone: SipPhoneAndroid, private val imData: ImData) : SyncModule, AcceptSyncItemVisitor,
        SyncExecutor {


    private val TAG = this::class.java.simpleName
    /**
     * Starts as Disconnected and, being a BehaviorSubject, replays the latest state to each new
     * subscriber.
     */
    private val stateSub = BehaviorSubject.createDefault<ERemoteSyncState>(ERemoteSyncState.Disconnected)
    /**
     * Subscription that relays Module state into stateSub; disposed on disconnect and destroy, and
     * before resubscribing in connect.
     */
    private var disp: Disposable? = null
    /**
     * Null when not connected, which turns every module?. call below into a no-op.
     */
    private var module: Module? = null

    /**
     * Invoked on every use, so each call reaches whatever storage the provider returns at that
     * moment; reading it before initStorage throws UninitializedPropertyAccessException.
     */
    private lateinit var storage: () -> ImLocalStorage

    /**
     * hide() keeps callers from pushing states into the subject.
     */
    val state: Observable<ERemoteSyncState> = stateSub.hide()

    init {
        // Registration happens at construction and is undone only in destroy.
        imData.attachSyncModule(this)
    }

    fun connect() {
        // A second connect is ignored while a Module exists; disconnect must clear it first.
        if (module != null) {
            Log.d(TAG, "Failed to connect Sms account. Module is already created")
            return
        }
        module = Module(data, storage, SipRemoteSyncApi.get(phone))
        disp?.dispose()
        disp = module?.state?.subscribe({ stateSub.onNext(it) }, { CrashInDebug.with(TAG, it) })
    }

    fun disconnect() {
        module?.dispose()
        disp?.dispose()
        module = null
    }

    fun destroy() {
        imData.detachSyncModule(this)
        module?.dispose()
        module = null
        disp?.dispose()
    }

    /**
     * The task runs only if it reports that this executor should handle it.
     */
    override fun execute(task: SyncTask) {
        if (task.shouldHandle(this))
            task.execute(this)
    }

    override fun initStorage(storage: () -> ImLocalStorage) {
        this.storage = storage
    }

    override fun accept(item: InstantMessageData): Boolean {
        // File transfers are never synced; otherwise the message's conversation decides, and an
        // unknown conversation counts as not accepted.
        return if (item.isFileTransfer) false else storage().getConversationById(item.conversationId)?.isSMSApiType
                ?: false
    }

    override fun accept(item: ImConversationData): Boolean =
            item.isSMSApiType

    override fun accept(items: List<InstantMessageData>): Boolean =
            items.map { accept(it) }.fold(true) { acc, b -> acc && b }

    override fun add(item: InstantMessageData) {
        SyncRequestEntity.generateFrom(item, RequestType.SYNC_ITEM)
                .let {
                    // The DAO-assigned id is stored on the request before the Module receives it,
                    // so both refer to the same persisted row.
                    it.id = storage().getSyncDao().add(it)
                    module?.add(item, it)
                }
    }

    override fun add(items: List<InstantMessageData>) {
        items
                .map { Pair(it, SyncRequestEntity.generateFrom(it, RequestType.SYNC_ITEM)) }
                .map {
                    // All requests are persisted first, then the whole batch goes to the Module in
                    // one call.
                    it.second.id = storage().getSyncDao().add(it.second)
                    it
                }
                .let { module?.add(it) }
    }

    override fun remove(item: InstantMessageData) {

        val pendingForCreation = storage()
                .getSyncDao()
                .getPendingRequest(item.id, RequestType.SYNC_ITEM, RecordType.IM)

        // A pending SYNC_ITEM request means creation was never sent, so the server has nothing to
        // delete.
        pendingForCreation?.let { //request to create is not yet sent, just delete locally
            storage().removeMessage(item)
            storage().getSyncDao().delete(it)
            return
        }

        SyncRequestEntity.generateFrom(item, RequestType.DELETE_ITEM)
                .let {
                    it.id = storage().getSyncDao().add(it)
                    module?.remove(item, it)
                }
    }

    override fun remove(items: List<InstantMessageData>) {
        items
                .filter {
                    //getting requests to forcibly delete locally without sending a delete request
                    //messages with a server id always get a delete request
                    if (it.serverId != 0L)
                        return@filter true
                    // Reached only when serverId is 0. Example: serverId 0 with a pending create
                    // is removed locally and filtered out; serverId 0 without one still gets a
                    // DELETE_ITEM request.
                    val requestToForciblyDelete = storage()
                            .getSyncDao()
                            .getPendingRequest(it.id, RequestType.SYNC_ITEM, RecordType.IM)
                    return@filter if (requestToForciblyDelete != null) {
                        storage().removeMessage(it)
                        storage().getSyncDao().delete(requestToForciblyDelete)
                        false
                    } else
                        true

                }
                .map { Pair(it, SyncRequestEntity.generateFrom(it, RequestType.DELETE_ITEM)) }
                .map {
                    it.second.id = storage().getSyncDao().add(it.second)
                    it
                }
                .let { module?.remove(it) }

    }

    override fun updateAsSeen(item: InstantMessageData) {
        val pending = storage()
                .getSyncDao()
                .getPendingRequest(item.id, RequestType.SYNC_ITEM, RecordType.IM)
        // Marking a message seen before the server has it would target a record that does not
        // exist remotely.
        pending?.let { //request to create is not yet sent, shouldn't send seen request
            return
        }

        SyncRequestEntity.generateFrom(item, RequestType.UPDATE_AS_SEEN)
                .let {
                    it.id = storage().getSyncDao().add(it)
                    module?.updateAsSeen(item, it)
                }
    }

    override fun updateAsSeen(items: List<InstantMessageData>) {
        items
                .filter {
                    //filter messages that weren't delivered to server
                    if (it.serverId != 0L)
                        return@filter true
                    val pendingItem = storage()
                            .getSyncDao()
                            .getPendingRequest(it.id, RequestType.SYNC_ITEM, RecordType.IM)
                    // Keeps a message with serverId 0 only if no create request is waiting for it.
                    return@filter pendingItem == null
                }
                .map { Pair(it, SyncRequestEntity.generateFrom(it, RequestType.UPDATE_AS_SEEN)) }
                .map {
                    it.second.id = storage().getSyncDao().add(it.second)
                    it
                }
                .let { module?.updateAsSeen(it) }
    }

    override fun remove(conversation: ImConversationData) {


        // This lookup uses RecordType.CONVERSATION, so it finds a seen request for the
        // conversation itself, not for its messages.
        val seenPendingRequest = storage()
                .getSyncDao()
                .getPendingRequest(conversation.id, RequestType.UPDATE_AS_SEEN, RecordType.CONVERSATION)

        seenPendingRequest?.let { //conversation is being deleted, the pending seen request is no longer needed
            storage().getSyncDao().delete(it)
        }


        // Collects the conversation's message requests that are still pending; the DAO query
        // decides which request types count.
        val pendingForCreationRequests = storage()
                .getSyncDao()
                .getAllPendingImRequestsByConversation(conversation.id)

        if (pendingForCreationRequests.isNotEmpty()) {//we can delete these local records, they will never be sent to server
            // Only the request records are deleted here; the messages themselves are not removed
            // by this method.
            storage().getSyncDao().delete(pendingForCreationRequests.map { it.requset })
        }

        // The conversation delete request is always created and queued, whatever was pending.
        SyncRequestEntity.generateFrom(conversation, RequestType.DELETE_ITEM)
                .let {
                    it.id = storage().getSyncDao().add(it)
                    module?.remove(conversation, it)
                }
    }


    override fun updateAsSeen(conversation: ImConversationData) {
        // Unlike the message version, no pending check is made before queuing the conversation
        // seen request.
        SyncRequestEntity.generateFrom(conversation, RequestType.UPDATE_AS_SEEN)
                .let {
                    it.id = storage().getSyncDao().add(it)
                    module?.updateAsSeen(conversation, it)
                }
    }

    override fun fetchMoreMessages(conversation: ImConversationData, offset: Int, count: Int) {
        // Does nothing while disconnected, since no request is persisted for fetches.
        module?.fetchMoreMessages(conversation, count, offset)
    }

}
