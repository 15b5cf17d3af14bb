/*
 * Keeps the local IM store and a remote sync service in step. Local message adds, read marks and
 * deletions go out over connection, and each pending SyncRequestEntity row gets the returned
 * request id and a higher try count. The SipRemoteSyncHandler callbacks then delete those rows by
 * request id on success, or set the id to -1 on error, and merge server items into local messages
 * and conversations. Reaching the connected state sends the conversation list and resends pending
 * message syncs. connection must be assigned before any sending method or callback runs, and
 * clockDiff from onTimestampDelta shifts timestamps in both directions.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.remotestorage.converters.createBuddyKeyFromItem
import com.lanvino.common.controller.im.remotestorage.converters.mapXmppSyncItemToConverData
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.createSyncXmppConversationId
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.createXmppSyncAccount
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.mapImToXmppSyncItem
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.mapXmppSyncItemToIM
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.im.storiodb.sync.ImSyncEntMerge
import com.lanvino.common.controller.im.storiodb.sync.RecordType
import com.lanvino.common.controller.im.storiodb.sync.RequestType
import com.lanvino.common.controller.im.storiodb.sync.SyncRequestEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchConversationsListRequest
import com.lanvino.common.controller.remotesync.FetchConversationsRequest
import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.SyncItemRequest
import com.lanvino.common.controller.remotesync.SyncItemsRequest
import com.lanvino.common.controller.remotesync.ThreadSyncHandler
import com.lanvino.common.controller.remotesync.UpdateConversationRequest
import com.lanvino.common.controller.remotesync.UpdateItemRequest
import com.lanvino.common.controller.remotesync.UpdateItemsRequest
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.handler.SipRemoteSyncHandler
import com.rendator.sdk.pb.Remotesync
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Used as both a threshold and the default size of message range fetches. With 80 unread the limit
 * is 80; with 10 unread and 30 total it is 30; with 10 unread and 120 total it is 50; with exactly
 * 50 unread the else branch gives 50.
 */
private const val MANY_MESSAGES_LOAD_OFFSET = 50

/**
 * storage is a function, so each storage() call asks for the store again rather than holding one
 * instance.
 */
internal class Module(private val storage: () -> ImLocalStorage) : SipRemoteSyncHandler {

    /**
     * lateinit, so any send or dispose before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var connection: RemoteSyncConnection<ThreadSyncHandler>
    /**
     * Stays 0 until onTimestampDelta arrives; it is added to outgoing client timestamps and passed
     * to every incoming item conversion.
     */
    private var clockDiff: Long = 0
    /**
     * A PublishSubject does not replay, so a subscriber only sees states emitted by
     * onConnectionState after it subscribes.
     */
    private val stateSub = PublishSubject.create<ERemoteSyncState>()

    /**
     * Each read builds a new serialized, hidden wrapper, so callers cannot cast it back to the
     * subject and push states.
     */
    val state: Observable<ERemoteSyncState>
        get() = stateSub.toSerialized().hide()

    /**
     * Requires connection to be assigned, or the lateinit access throws.
     */
    fun destroyInstance() {
        Log.d(TAG, "shutDown()")

        connection.dispose()
    }

    /**
     * If the message's conversation is missing, nothing is sent and the request row keeps its old
     * id and try count. Otherwise the row stores the id returned by send, so onSyncItemsComplete
     * can delete it by that id.
     */
    fun add(im: InstantMessageData, request: SyncRequestEntity) {
        val imConversation = storage().getConversationById(im.conversationId)
        if (imConversation == null) {
            CrashInDebug.with(TAG, "Failed to find conversation id")
            return
        }
        val syncAdd = mapImToXmppSyncItem(im, imConversation)
        val request_ = SyncItemRequest(syncAdd).apply {
            // Shifts only the outgoing copy: with clockDiff 1200, a client timestamp of 1000000
            // goes out as 1001200.
            item.clientTimestamp += clockDiff
        }
        request.requestId = connection.send(request_)
        request.tryCount++
        storage().syncDao.update(request)
    }

    /**
     * All items share one request id, so a single SyncItemsComplete or error event settles the
     * whole batch. The return inside forEach leaves the whole function, so one missing
     * conversation means no item in the batch is sent and no row is updated.
     */
    fun add(items: List<Pair<InstantMessageData, SyncRequestEntity>>) {
        val protoItems: MutableList<Remotesync.RemoteSyncItem> = mutableListOf()
        items.forEach {
            val im = it.first
            val conversation = storage().getConversationById(im.conversationId)
            if (conversation == null) {
                CrashInDebug.with(TAG, "Failed to find conversation id")
                return
            }
            val remoteSyncItem = mapImToXmppSyncItem(im, conversation).apply {
                clientTimestamp += clockDiff
            }
            protoItems.add(remoteSyncItem)
        }
        // Sent only after every item has been mapped, so the rows below are updated only when the
        // request actually went out.
        val requestId = connection.send(SyncItemsRequest(protoItems))
        items.forEach {
            it.second.requestId = requestId
            it.second.tryCount++
        }
        storage().syncDao.update(items.map { it.second })
    }

    /**
     * Pending rows are removed first, keyed by the request id, even if some items then fail to
     * match. Each item is matched by its clientID against the local externalId. It receives the
     * server id and the event's revision, and a missing message skips only that item.
     */
    override fun onSyncItemsComplete(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent) {
        Log.d(TAG, "OnSyncItemsComplete, reqID: ${event.requestID}")
        storage().syncDao.deleteByRequestId(event.requestID)
        event.itemsList.forEach {
            val message = storage().getMessageByExternalId(it.clientID)
            if (message == null) {
                CrashInDebug.with(TAG, "Item synced but not present in db?")
                return@forEach
            }
            message.serverId = it.serverID
            message.syncRev = event.revision
            storage().updateMessage(message)
        }
    }

    private fun fetchConversations(offset: Int) {
        Log.d(TAG, "fetching conversations, offset: $offset")
        // Only the last argument varies. The initial reply is recognised in
        // onFetchConversationComplete by its echoed request count and offset both being 0.
        val request = FetchConversationsRequest(0, 0, 50, offset)
        connection.send(request)
    }

    /**
     * A reply whose echoed count and offset are both 0 is taken as the initial list: local
     * conversations are pruned, then a normal page at offset 0 is requested. Any other reply is
     * merged item by item, as a new conversation, one deleted only locally, or an existing one.
     */
    override fun onFetchConversationComplete(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent) {
        Log.d(TAG, "OnFetchConversationComplete  items count: ${event.itemsCount}")
        if (event.requestCount == 0 && event.requestOffset == 0) {
            handleInitialFetchResponse(event)
            fetchConversations(0)
            return
        }

        // Items without a latest message are skipped, since the conversation key is derived from
        // that message.
        event.itemsList.filter { it.latestMessage != null }.forEach {
            val conversation = storage().getConversationByRemoteKeyAndType(createBuddyKeyFromItem(it.latestMessage), ChatType.XMPP.typeId)
            if (conversation == null) { //it is a new conversation!
                handleNewConversation(it)
            } else if (conversation.isDeleted) { //means we deleted it, need to propagate to server
                handleDeletedLocally(conversation)
            } else { //conversation already exists
                handleExistingConversation(it, conversation)
            }
        }
    }

    /**
     * Works out which local conversations the server no longer has by removing every local entry
     * whose remoteKey matches a server item; whatever is left is purged. Matching here ignores
     * chat type, but the lookup before deletion requires XMPP, so non-XMPP leftovers are not
     * removed.
     */
    private fun handleInitialFetchResponse(event: Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent) {
        val serverConversations = event.itemsList
        val localConversations =  storage().allCovnersations

        val convDatasFromItems = serverConversations
            .filter { it.latestMessage != null }
            .map { mapXmppSyncItemToConverData(it.latestMessage) }

        convDatasFromItems.forEach {
            // find takes the first match only, so if two local conversations share a remoteKey,
            // the second stays in the list and gets purged.
            val localConvFromItem = localConversations.find { conv -> conv.remoteKey == it.remoteKey }
            localConvFromItem?.let { localConv ->
                localConversations.remove(localConv)
            }
        }

        // For each leftover, pending IM requests and the conversation's pending seen request are
        // dropped before the physical removal, so nothing is resent for a conversation that no
        // longer exists.
        localConversations.forEach { localConversation ->
            val clearInterest = storage().getConversationByRemoteKeyAndType(localConversation.remoteKey, ChatType.XMPP.typeId)
            clearInterest?.let {
                val requests = storage().syncDao.getAllPendingImRequestsByConversation(it.id)
                storage().syncDao.delete(requests.map { it.requset })
                //remove seen request for conversation
                storage().syncDao.getPendingRequest(it.id, RequestType.UPDATE_AS_SEEN, RecordType.CONVERSATION)?.let {
                    storage().syncDao.delete(it)
                }
                storage().physicalRemoveConversationByRemoteKey(localConversation.remoteKey, ChatType.XMPP.typeId)
            }
        }
    }

    /**
     * Ensures a DELETE_ITEM row exists before sending, creating and storing one if needed. The
     * request id from remove() then has a row that onConversationUpdated can look up.
     */
    private fun handleDeletedLocally(conversation: ImConversationData) {
        var request = storage().syncDao.getPendingRequest(conversation.id, RequestType.DELETE_ITEM, RecordType.CONVERSATION)
        if (request == null) {
            CrashInDebug.with(TAG, "Conversation deleted locally but there is no request for it stored")
            request = SyncRequestEntity.generateFrom(conversation, RequestType.DELETE_ITEM)
            storage().syncDao.add(request)
        }
        remove(conversation, request)
    }

    /**
     * Stores the conversation and its latest message, using the new local id, then fetches up to
     * limit messages from offset 0 without deleted items.
     */
    private fun handleNewConversation(it: Remotesync.RemoteSyncConversationThreadItem) {
        val conversation = mapXmppSyncItemToConverData(it.latestMessage)
        val conversationId = storage().addConversationNew(conversation)
        val im = mapXmppSyncItemToIM(it.latestMessage, clockDiff)
        im.conversationId = conversationId
        storage().addMessage(im)
        val limit = when {
            it.unreadMessages > MANY_MESSAGES_LOAD_OFFSET -> {
                it.unreadMessages
            }
            it.unreadMessages < MANY_MESSAGES_LOAD_OFFSET && it.totalMessages < MANY_MESSAGES_LOAD_OFFSET -> {
                it.totalMessages
            }
            else -> {
                MANY_MESSAGES_LOAD_OFFSET
            }
        }
        fetchMoreMessages(conversation, 0, limit, false)
    }

    /**
     * Latest server message is compared with the newest local one. If the local one is marked
     * deleted, 50 messages are refetched including deleted ones. If the server ids match, only a
     * read state coming from another device is applied. Otherwise the latest message is inserted
     * when unknown by externalId, and a sized range is fetched.
     */
    private fun handleExistingConversation(it: Remotesync.RemoteSyncConversationThreadItem, conversation: ImConversationData) {
        val im = mapXmppSyncItemToIM(it.latestMessage, clockDiff)
        im.conversationId = conversation.id
        val lastLocalMessage = storage().getLastMessageForConversationDeleteFlagExcluded(conversation.id)
        // With no local message, nothing is fetched for this conversation.
        if (lastLocalMessage == null) {
            CrashInDebug.with(TAG, "Last message is null but conversation is present locally")
            return
        }
        if (lastLocalMessage.deleted) {
            fetchMoreMessages(conversation, 0, MANY_MESSAGES_LOAD_OFFSET, true)
        } else {
            if (lastLocalMessage.serverId == im.serverId) {
                if (!lastLocalMessage.isRead && im.isRead) { //message seen on other device
                    storage().markMessagesRead(conversation)
                }
            } else {
                //latest server message differs from the local one
                if (storage().getMessageByExternalId(im.externalId) == null) {
                    storage().addMessage(im)
                }
                val limit = when {
                    it.unreadMessages > MANY_MESSAGES_LOAD_OFFSET -> it.unreadMessages
                    it.unreadMessages < MANY_MESSAGES_LOAD_OFFSET && it.totalMessages < MANY_MESSAGES_LOAD_OFFSET -> it.totalMessages
                    else -> MANY_MESSAGES_LOAD_OFFSET
                }
                fetchMoreMessages(conversation, 0, limit, true)
            }
        }
    }

    /**
     * Sends nothing when no sync conversation id can be built for the conversation. count and
     * offset are passed in that order after the include-deleted flag.
     */
    fun fetchMoreMessages(conversation: ImConversationData, offset: Int, count: Int, incluedeDeleted: Boolean = false) {
        val account = createXmppSyncAccount(conversation)
        val conversationId = createSyncXmppConversationId(conversation)
        conversationId?.let {
            val request = FetchRangeRevisionRequest(0, 0, mutableListOf(0), it, account, incluedeDeleted, count, offset, false)
            connection.send(request)
        }
    }

    /**
     * Every item is assigned to the conversation found from the first item. Unknown items are
     * inserted, whatever their deleted flag. Known items are removed with their pending IM
     * requests if the server deleted them, or marked read if read on the server. Afterwards all
     * pending requests for the conversation are resent in batches.
     */
    override fun onFetchRangeComplete(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent) {
        Log.d(TAG, "OnFetchRangeComplete items count: ${event.itemsCount}, reqID: ${event.requestID}")
        if (event.itemsList.isEmpty()) {
            return
        }
        val conversation = storage().getConversationByRemoteKeyAndType(createBuddyKeyFromItem(event.itemsList.first()), ChatType.XMPP.typeId)
        if (conversation == null) {
            CrashInDebug.with(TAG, "Fetch range revision returned for conversation that is not present locally")
            return
        }
        event.itemsList.forEach {
            val im = mapXmppSyncItemToIM(it, clockDiff)
            im.conversationId = conversation.id
            val messageInDb = storage().getMessageByExternalId(im.externalId)
            if (messageInDb == null) {
                storage().addMessage(im)
                return@forEach
            }
            // Pending requests for the message are dropped before removal so they are not resent
            // for a message that is gone.
            if (it.itemDeleted) {
                val requests = storage().syncDao.getAllRequestsByRecordId(messageInDb.id, RecordType.IM)
                storage().syncDao.delete(requests)
                messageInDb.deleted = true
                storage().removeMessage(messageInDb)
                return@forEach
            }
            if (im.isRead && !messageInDb.isRead) {
                messageInDb.markRead()
                storage().markMessagesRead(listOf(messageInDb))
                return@forEach
            }
        }
        // A pending seen mark for the whole conversation is resent once range data has arrived.
        storage().syncDao.getPendingRequest(conversation.id, RequestType.UPDATE_AS_SEEN, RecordType.CONVERSATION)?.let {
            Log.d(TAG, "Re-sending seen pending update for conversation: ${conversation.remoteKey}")
            updateAsSeen(conversation, it)
        }
        //Also update any subsequently pending delete or new item
        val toBeUpdated = mutableListOf<ImSyncEntMerge>()
        val toBeSeen = mutableListOf<ImSyncEntMerge>()
        val toBeDeleted = mutableListOf<ImSyncEntMerge>()

        // Sorted by request type so each kind goes out as a single batch request; other types are
        // ignored here.
        storage().syncDao.getAllPendingImRequestsByConversation(conversation.id).forEach {
            when (it.requset.requestType) {
                RequestType.SYNC_ITEM -> toBeUpdated.add(it)
                RequestType.UPDATE_AS_SEEN -> toBeSeen.add(it)
                RequestType.DELETE_ITEM -> toBeDeleted.add(it)
                else -> {
                }
            }
        }
        if (toBeUpdated.isNotEmpty()) {
            add(toBeUpdated.map { Pair(it.im, it.requset) })
        }
        if (toBeSeen.isNotEmpty()) {
            updateAsSeen(toBeSeen.map {
                Pair(it.im, it.requset)
            })
        }
        if (toBeDeleted.isNotEmpty()) {
            remove(toBeDeleted.map {
                Pair(it.im, it.requset)
            })
        }

    }

    /**
     * Persists the row with add, while the other send methods use update. The two booleans differ
     * from remove() only in the second, which is false here. The next argument is 1 for incoming
     * and 0 for outgoing messages.
     */
    fun updateAsSeen(im: InstantMessageData, request: SyncRequestEntity) {
        request.requestId = connection.send(UpdateItemRequest(im.serverId, true, false, if (im.isIncoming) 1 else 0, im.externalId))
        request.tryCount++
        storage().syncDao.add(request)
    }

    /**
     * Items whose conversation yields no sync id are left out of the buddy, conversation and
     * server id lists. Their rows still receive the shared request id and a higher try count. The
     * zero list is sized from all items.
     */
    fun updateAsSeen(items: List<Pair<InstantMessageData, SyncRequestEntity>>) {
        val buddyUris = mutableListOf<String>()
        val conversationIds = mutableListOf<String>()
        val serverIds = mutableListOf<Long>()

        items.forEach {
            val im = it.first
            val conversation = storage().getConversationById(im.conversationId)
            val conversationId = createSyncXmppConversationId(conversation)
            conversationId?.let {
                conversationIds.add(conversationId)
                buddyUris.add(createXmppSyncAccount(conversation))
                serverIds.add(im.serverId)
            }
        }
        // The trailing booleans are true, false here and false, true in remove(items); that is the
        // only difference between the two requests.
        val requestId = connection.send(UpdateItemsRequest(buddyUris, List(items.size){ 0 }, conversationIds, serverIds,true, false))
        val requests = items.map { it.second }
        requests.forEach {
            it.requestId = requestId
            it.tryCount++
        }
        storage().syncDao.update(requests)
    }

    fun remove(im: InstantMessageData, request: SyncRequestEntity) {
        request.requestId = connection.send(UpdateItemRequest(im.serverId, true, true, if (im.isIncoming) 1 else 0, im.externalId))
        request.tryCount++
        storage().syncDao.update(request)
    }

    /**
     * Same list building as updateAsSeen(items), and again every row gets the shared request id.
     */
    fun remove(items: List<Pair<InstantMessageData, SyncRequestEntity>>) {
        val buddyUris = mutableListOf<String>()
        val conversationIds = mutableListOf<String>()
        val serverIds = mutableListOf<Long>()

        items.forEach {
            val im = it.first
            val conversation = storage().getConversationById(im.conversationId)
            val conversationId = createSyncXmppConversationId(conversation)
            conversationId?.let {
                conversationIds.add(conversationId)
                buddyUris.add(createXmppSyncAccount(conversation))
                serverIds.add(im.serverId)
            }
        }
        val requestId = connection.send(UpdateItemsRequest(buddyUris, List(items.size){ 0 }, conversationIds, serverIds,false, true))
        val requests = items.map { it.second }
        requests.forEach {
            it.requestId = requestId
            it.tryCount++
        }
        storage().syncDao.update(requests)
    }

    /**
     * Rows for the request are deleted first. The delta is matched by clientID; a deleted delta
     * removes the message, and otherwise the message takes the server id and revision. For
     * incoming messages, status becomes 11 when the delta is read and 10 when it is not.
     */
    override fun onUpdateItemComplete(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent) {
       Log.d(TAG, "OnUpdateItemComplete, reqID: ${event.requestID}")
       storage().syncDao.deleteByRequestId(event.requestID)
       val delta = event.delta
       val message = storage().getMessageByExternalId(delta.clientID)
       if (message == null) {
           CrashInDebug.with(TAG, "Update item completed for im that is not present locally")
           return
       }
       if (delta.itemDeleted) {
           storage().removeMessage(message)
           return
       }
       message.serverId = delta.serverID
       message.syncRev = event.revision
       if (message.isIncoming) {
           message.status = if (delta.itemRead) 11 else 10
       }
       storage().updateMessage(message)
    }

    /**
     * Rows for the request are always deleted, but local messages change only when the batch was a
     * deletion; read completions leave local data as is.
     */
    override fun onUpdateItemsComplete(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.UpdateItemsCompleteEvent) {
        Log.d(TAG, "OnUpdateItemsComplete, reqID: ${event.requestID}")
        storage().syncDao.deleteByRequestId(event.requestID)
        if (!event.isDeleted) {
            return
        }
        // Messages are resolved by server id, one lookup per id in event order.
        val toBeDeleted = event.serverIDs.map { storage().getMessageByServerId(it) }
        storage().removeMessagesBlocking(toBeDeleted)
    }

    /**
     * Server push with no request of ours behind it. Deletion and read marking are checked
     * separately, so one event can trigger both.
     */
    override fun onItemsUpdated(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.ItemsUpdatedEvent) {
        Log.d(TAG, "OnNotificationUpdate  items count: ${event.serverIDs.size}")
        val messages = event.serverIDs.map { storage().getMessageByServerId(it) }
        if (event.isDeleted) {
            storage().removeMessagesBlocking(messages)
        }
        if (event.isRead) {
            messages.forEach {
                it.markRead()
            }
            storage().markMessagesRead(messages)
        }
    }

    /**
     * Each pushed item is stamped with the event's revision. An unknown conversation is created
     * along with its message unless the item is a deletion, which is skipped. For a known
     * conversation, the message is inserted if absent, otherwise removed or marked read.
     */
    override fun onNotificationUpdate(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.NotificationUpdateEvent) {
        Log.d(TAG, "OnNotificationUpdate  items count: ${event.itemsCount }")
        event.itemsList.forEach {
            val conversation = storage().getConversationByRemoteKeyAndType(createBuddyKeyFromItem(it), ChatType.XMPP.typeId)
            val im = mapXmppSyncItemToIM(it, clockDiff)
            im.syncRev = event.revision
            if (conversation == null) {
                if (it.itemDeleted) {
                    CrashInDebug.with(TAG, "Delete update but conversation is not stored locally")
                    return@forEach
                }
                //new conversation
                val newConversation = mapXmppSyncItemToConverData(it)
                val newConversationId = storage().addConversationNew(newConversation)
                im.conversationId = newConversationId
                storage().addMessage(im)
            } else {
                val messageInDb = storage().getMessageByExternalId(im.externalId)
                if (messageInDb == null) {
                    Log.d(TAG, "Message with ${im.externalId} not present in db. Inserting in db")
                    im.conversationId = conversation.id
                    storage().addMessage(im)
                } else {
                    Log.d(TAG, "Message with ${im.externalId} present in db.")
                    if (im.deleted) {
                        messageInDb.deleted = true
                        storage().removeMessage(messageInDb)
                    } else if (im.isRead && !messageInDb.isRead) {
                        messageInDb.markRead()
                        storage().markMessagesRead(listOf(messageInDb))
                    }
                }
            }
        }
    }

    /**
     * The row is updated only if a sync conversation id exists; otherwise nothing is sent and the
     * row is untouched. The last two booleans are true, true here versus true, false in
     * updateAsSeen.
     */
    fun remove(conversation: ImConversationData, request: SyncRequestEntity) {
        val uri = createXmppSyncAccount(conversation)
        val conversationId = createSyncXmppConversationId(conversation)
        conversationId?.let {
            val requestId = connection.send(UpdateConversationRequest(uri, conversationId, 0, true, true))
            request.requestId = requestId
            request.tryCount++
            storage().syncDao.update(request)
        }
    }

    fun updateAsSeen(conversation: ImConversationData, request: SyncRequestEntity) {
        val uri = createXmppSyncAccount(conversation)
        val conversationId = createSyncXmppConversationId(conversation)
        conversationId?.let {
            val requestId = connection.send(UpdateConversationRequest(uri, conversationId, 0, true, false))
            request.requestId = requestId
            request.tryCount++
            storage().syncDao.update(request)
        }
    }

    /**
     * A positive request id marks a reply to our own remove or updateAsSeen. On deletion, the
     * stored row's recordId names the local conversation to purge, and the row is deleted
     * afterwards. The early returns skip that deletion. A non-positive id is a server push,
     * handled from the conversation id below.
     */
    override fun onConversationUpdated(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.ConversationUpdatedEvent) {
        Log.d(TAG, "OnConversationUpdated, reqID: ${event.requestID}" +
                "conversationID: ${event.conversationID} items read: ${event.setItemsRead} items deleted: ${event.setItemsDeleted}")
        if (event.requestID > 0) {
            if (event.setItemsDeleted) {
                Log.d(TAG, "Conversation with id ;;; deleted from server...deleting it locally ")
                val request = storage().syncDao.getByRequestId(event.requestID)
                if (request == null) {
                    CrashInDebug.with(TAG, "Conversation updated but request is not stored")
                    return
                }
                val converData = storage().getConversationById(request.recordId)
                if (converData == null) {
                    CrashInDebug.with(TAG, "Conversation delete updated returned but conversation already deleted")
                    return
                }
                storage().physicalRemoveConversation(converData)
            }
            storage().syncDao.deleteByRequestId(event.requestID)
            return
        }
        val remoteKey = event.conversationID
        val pieces = remoteKey.split(':')
        // Expects at least three colon-separated parts and uses the second and third, so "a:b:c"
        // gives b and c; fewer parts throw IndexOutOfBoundsException.
        val remoteConversationKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, pieces[1], pieces[2])
        val conversation = storage().getConversationByRemoteKeyAndType(remoteConversationKey, ChatType.XMPP.typeId)
        if (conversation == null) {
            CrashInDebug.with(TAG, "Conversation updated that is not stored locally")
            return
        }
        // Deletion wins over read: when both flags are set, only the purge happens.
        if (event.setItemsDeleted) {
            val messages = storage().getAllMessagesForConversation(conversation.id, true)
            storage().removeMessagesBlocking(messages)
            storage().physicalRemoveConversation(conversation)
        } else if (event.setItemsRead) {
            storage().updateConversation(conversation)
            storage().markMessagesRead(conversation)
        }
    }

    /**
     * Maps 0, 1 and 2 to Disconnected, Connecting and Connected, and any other value to Failed.
     * Entering Connected sends the conversation list and resends every pending SYNC_ITEM row for
     * messages in XMPP conversations. The new state is published only after those sends.
     */
    override fun onConnectionState(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.ConnectionStateEvent) {
        val state = when (event.currentState) {
            0 -> ERemoteSyncState.Disconnected
            1 -> ERemoteSyncState.Connecting
            2 -> {
                //fetch conversations on connect
                val conversationIds = mutableListOf<String>()
                storage().allCovnersations.forEach {
                    val id = createSyncXmppConversationId(it)
                    id?.let { conversationIds.add(it) }
                }
                connection.send(FetchConversationsListRequest(conversationIds))

                //resend pending sync requests of xmpp messages
                val messagesToSync = mutableListOf<Pair<InstantMessageData, SyncRequestEntity>>()
                // Non-XMPP conversations keep their pending rows untouched here.
                storage().syncDao.getAllPendingByType(RequestType.SYNC_ITEM, RecordType.IM).forEach {
                    val im = storage().getMessageById(it.recordId)
                    val conversation = storage().getConversationById(im.conversationId)
                    if (conversation.isXmpp) {
                        messagesToSync.add(Pair(im, it))
                    }
                }
                if (messagesToSync.isNotEmpty()) {
                    add(messagesToSync)
                }
                ERemoteSyncState.Connected
            }
            else -> ERemoteSyncState.Failed
        }
        stateSub.onNext(state)
    }

    /**
     * The row stays stored with requestId -1, so it no longer matches any later completion by id,
     * and its try count is kept.
     */
    override fun onError(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.OnErrorEvent) {
        Log.d(TAG, "Error IM SYNC id:${event.requestID} message:${event.errorMessage} code:${event.errorCode}")
        val failedRequest = storage().syncDao.getByRequestId(event.requestID)
        failedRequest?.let {
            it.requestId = -1
            storage().syncDao.update(it)
        }
    }

    override fun onSetAccounts(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.SetAccountsEvent) {
        Log.d(TAG, "OnSetAccounts - reqID: ${event.requestID}")
    }

    /**
     * Replaces rather than accumulates the offset; only conversions and sends after this call use
     * the new value.
     */
    override fun onTimestampDelta(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.TimestampDeltaEvent) {
        Log.d(TAG, "OnTimestampDelta, reqID: ${event.timestampDelta}")
        Log.d(TAG, "previous difference: $clockDiff")
        clockDiff = event.timestampDelta
        Log.d(TAG, "new difference: $clockDiff")

    }

    override fun onMessageCount(ignored: SipRemoteSync, event: Remotesync.RemoteSyncEvents.MessageCountEvent) {
        Log.d(TAG, "OnMessageCount, reqID: ${event.requestID}")
    }

    /**
     * Initialised during construction, so methods called on a constructed instance always see it
     * set.
     */
    private val TAG = Module::class.java.simpleName
}
