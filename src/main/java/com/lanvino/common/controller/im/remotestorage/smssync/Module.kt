/*
 * Keeps a local SMS message store in step with a remote sync server over one RemoteSyncConnection,
 * and acts as that connection's event handler. Outgoing work comes in as local messages paired
 * with SyncRequestEntity records. The add, remove and updateAsSeen methods send a request, write
 * the returned request id and a higher try count onto the record, and save it. The on... callbacks
 * later match replies to records by that id to finish or fail them. Connecting starts a
 * conversation fetch, each conversation reply triggers range fetches, and each range reply replays
 * that conversation's pending requests. The server clock offset is kept in clockDiff, added to
 * outgoing timestamps and passed to the incoming mapper.
 */
package com.lanvino.common.controller.im.remotestorage.smssync

import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.remotestorage.converters.createBuddyKeyFromItem
import com.lanvino.common.controller.im.remotestorage.converters.mapSmsSyncItemToConverData
import com.lanvino.common.controller.im.remotestorage.converters.sms.createSmsSyncAccount
import com.lanvino.common.controller.im.remotestorage.converters.sms.createSyncSmsConversationId
import com.lanvino.common.controller.im.remotestorage.converters.sms.mapIMToSmsSyncItem
import com.lanvino.common.controller.im.remotestorage.converters.sms.mapSmsSyncItemToIM
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.im.storiodb.sync.ImSyncEntMerge
import com.lanvino.common.controller.im.storiodb.sync.RecordType
import com.lanvino.common.controller.im.storiodb.sync.RequestType
import com.lanvino.common.controller.im.storiodb.sync.SyncRequestEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchConversationsRequest
import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.remotesync.SyncItemRequest
import com.lanvino.common.controller.remotesync.SyncItemsRequest
import com.lanvino.common.controller.remotesync.ThreadSyncHandler
import com.lanvino.common.controller.remotesync.UpdateConversationRequest
import com.lanvino.common.controller.remotesync.UpdateItemRequest
import com.lanvino.common.controller.remotesync.UpdateItemsRequest
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Utils
import com.rendator.sdk.Log
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.handler.SipRemoteSyncHandler
import com.rendator.sdk.pb.Remotesync
import com.rendator.sdk.pb.Remotesync.RemoteSyncConversationThreadItem
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents
import com.rendator.sdk.pb.Remotesync.RemoteSyncItem
import com.rendator.sdk.pb.WebSocketSettings

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.Executors

/**
 * Building an instance configures and connects the sync connection at once, with this module as
 * its handler. Storage is a function called again at every use, so each step reads whatever
 * storage it returns at that moment.
 */
internal class Module(private val data: AccountData, private val storage: () -> ImLocalStorage, api: SipRemoteSyncApi) : SipRemoteSyncHandler {
    private val TAG = "SmsSyncModule-" + Module::class.java.simpleName
    /**
     * Every outgoing request goes through this connection. Each send returns the request id that
     * later events carry back as requestID.
     */
    private val connection: RemoteSyncConnection<ThreadSyncHandler>

    /**
     * Offset reported by onTimestampDelta. It stays 0 until that event arrives, so items sent
     * earlier carry unadjusted timestamps.
     */
    private var clockDiff: Long = 0

    /**
     * A PublishSubject replays nothing, so subscribers to state only see connection states emitted
     * after they subscribe.
     */
    private val stateSub = PublishSubject.create<ERemoteSyncState>()

    val state: Observable<ERemoteSyncState> = stateSub.hide()

    init {
        // Server address and password both come from the account settings. JSON payload logging is
        // turned off.
        val settings = WebSocketSettings()
        settings.webSocketURL = data.getStr(EAccountSetting.RemoteSyncServer)
        settings.logJSONPayload = false

        val clientInfo = Remotesync.ClientDeviceInfo()
        // If the device hash can't be read, the failure is only logged and clientDeviceHash is
        // left unset. Construction still goes on.
        try {
            clientInfo.clientDeviceHash = Utils.System.getHashedDeviceId(BriaGraph.application.applicationContext)
        } catch (ex: Exception) {
            Log.e(TAG, "Currently, application will not be entered without phone permission: $ex")
        }

        val fingerprint = Utils.getDevice(BriaGraph.application.applicationContext)

        clientInfo.clientDeviceName = fingerprint.deviceModelVerbose
        clientInfo.clientDevicePlatform = "Android"

        val credential = data.getStr(EAccountSetting.RemoteSyncPassword)
        // The connection is configured with exactly one sync account, built from this module's
        // AccountData.
        val accounts = listOf(SyncAccount(data))

        val settings2 = RemoteSyncConnection.Settings(
                settings,
                clientInfo,
                credential,
                accounts
        )

        // The handler passed to the connection wraps this module with its own single-thread
        // executor.
        connection = RemoteSyncConnection(api, ThreadSyncHandler(this
                , Executors.newSingleThreadExecutor()))
        // The settings are applied before connect() is called. dispose() is the matching
        // disconnect.
        connection.configure(settings2)
        connection.connect()
    }

    fun dispose() {
        connection.disconnect()
    }

    /**
     * Sends one message as a single sync item and records the request on its SyncRequestEntity. If
     * the message's conversation is not found, nothing is sent and the record is left as it was.
     */
    fun add(im: InstantMessageData, request: SyncRequestEntity) {
        val conversationData = storage().getConversationById(im.conversationId)

        conversationData?.let {
            val sendItem = mapIMToSmsSyncItem(im, it)
            val syncReq = SyncItemRequest(sendItem)
            // Shifts the client timestamp by the server offset, for example 1000 plus a clockDiff
            // of 250 gives 1250.
            val modifiedTimestamp = syncReq.item.clientTimestamp + clockDiff
            syncReq.item.clientTimestamp = modifiedTimestamp
            // Storing the returned id lets onSyncItemsComplete and onError find this record later.
            val id = connection.send(syncReq)
            request.requestId = id
            request.tryCount +=1
            storage().syncDao.update(request)
        }
    }

    /**
     * Batch form of add. All items go out in one SyncItemsRequest and share a single request id.
     */
    fun add(items: List<Pair<InstantMessageData, SyncRequestEntity>>) {
        val messages = items.map { item ->
            val im = item.first
            val request = item.second

            val conversationData = storage().getConversationById(im.conversationId)
            conversationData?.let {
                val message = mapIMToSmsSyncItem(im, conversationData)
                val modifiedTimestamp = message.clientTimestamp + clockDiff
                message.clientTimestamp = modifiedTimestamp
                message
            } ?: run {
                CrashInDebug.with(TAG, "Failed to find conversation id")
                return
            }

        }
        val requestId = connection.send(SyncItemsRequest(messages))

        // Every record in the batch gets the same request id, so one completion event clears all
        // of them.
        items.forEach {
            it.second.requestId = requestId
            it.second.tryCount += 1
        }
        storage().syncDao.update(items.map { it.second })
    }

    /**
     * Completion of add. Every record with this request id is deleted before the items are
     * handled, even if a listed message can't be found locally.
     */
    override fun onSyncItemsComplete(ignored: SipRemoteSync, event: RemoteSyncEvents.SyncItemsCompleteEvent) {
        Log.d(TAG, "SMS API EVENT: $event")
        storage().syncDao.deleteByRequestId(event.requestID)
        for (syncItem in event.itemsList) {
            // The server echoes the local external id as clientID. That is how each synced item is
            // matched back to its message.
            val im = storage().getMessageByExternalId(syncItem.clientID)

            if (im == null) {
                CrashInDebug.with(TAG, "Item synced but not present in db?")
                continue
            }
            im.serverId = syncItem.serverID
            im.syncRev = event.revision
            // Stores the server id, the event revision and status 2 on the message.
            im.status = 2
            storage().updateMessage(im)
        }
    }

    /**
     * Sends a FetchConversationsRequest with fixed values and the given offset. Its only caller
     * here is the connected branch of onConnectionState, which passes 0.
     */
    private fun fetchConversations(offset: Int) {
        val request = FetchConversationsRequest(
                0,
                0,
                50,
                offset
        )
        connection.send(request)
    }

    /**
     * Handles the conversation list: each conversation with a latest message is either merged into
     * a local conversation or created locally.
     */
    override fun onFetchConversationComplete(ignored: SipRemoteSync, event: RemoteSyncEvents.FetchConversationsCompleteEvent) {
        Log.d(TAG, "SMS API EVENT: $event")

        for (item in event.itemsList) {
            // alignWithXmpp changes the item in place. The buddy key built from latestMessage
            // below therefore includes the appended host suffix.
            item.latestMessage?.let {
                alignWithXmpp(it)
            }
        }

        // Threads without a latest message are left out, because the lookup key and all later
        // mapping come from that message.
        val handledItems = event.itemsList.filter { it.latestMessage != null }
        for (item in handledItems) {
            val conversation = storage().getConversationByRemoteKeyAndType(createBuddyKeyFromItem(item.latestMessage), ChatType.SMS_API.typeId)
            conversation?.let { covnersation ->
                handleExistingConversation(item, covnersation)
            } ?: run {
                handleNewConversation(item)
            }
        }
    }

    /**
     * Creates the local conversation and stores the server's latest message in it. Then it asks
     * for more history, leaving out items the server marks deleted.
     */
    private fun handleNewConversation(item: RemoteSyncConversationThreadItem) {
        val convData = mapSmsSyncItemToConverData(item.latestMessage)
            val convId = storage().addConversationNew(convData)
            val imData = mapSmsSyncItemToIM(item.latestMessage, clockDiff)
            imData.conversationId = convId
            storage().addMessage(imData)

            // Worked cases: 70 unread gives 70, 10 unread of 30 total gives 30, 10 unread of 120
            // total gives 50. Exactly 50 unread also falls to the 50 branch.
            val neededCount =  if(item.unreadMessages > 50) {
                item.unreadMessages
            } else if(item.unreadMessages < 50 && item.totalMessages < 50) {
                item.totalMessages
            } else {
                50
            }

            fetchMoreMessages(convData, 0, neededCount)
    }

    /**
     * Merges a known conversation with the server's latest message. Depending on what is stored
     * locally, it only syncs read state or fetches more messages.
     */
    private fun handleExistingConversation(item: RemoteSyncConversationThreadItem, conv: ImConversationData) {
            val imData = mapSmsSyncItemToIM(item.latestMessage, clockDiff)
            imData.conversationId = conv.id
            val lastMessageLocally = storage().getLastMessageForConversationDeleteFlagExcluded(conv.id)
            // A conversation with no non-deleted-flag last message stops here, and no fetch is
            // sent.
            if(lastMessageLocally == null) {
                CrashInDebug.with(TAG, "Last message is null but conversation is present locally")
                return
            }

            if(lastMessageLocally.deleted) {
                // Last message is deleted - fetch more messages from server
                fetchMoreMessages(conv, 0, 50, true)
                return
            }

            // Matching server ids mean the local copy is current, so only read state is copied:
            // the conversation is marked read when the server says read and the local copy is
            // unread.
            if(lastMessageLocally.serverId == imData.serverId) {
                if(!lastMessageLocally.isRead && imData.isRead) {
                    storage().markMessagesRead(conv)
                }
            } else {
                // Last message locally is not same as last message on server - fetch data from server
                if(storage().getMessageByExternalId(imData.externalId) == null) {
                    // The latest message is stored only when no local message has its external id,
                    // so a repeat fetch does not duplicate it.
                    storage().addMessage(imData)
                }
                // Same count rule as in handleNewConversation. The fetch below includes deleted
                // items so that onFetchRangeComplete can remove them locally.
                val neededCount = if(item.unreadMessages > 50) {
                    item.unreadMessages
                } else if(item.unreadMessages < 50 && item.totalMessages < 50) {
                    item.totalMessages
                } else {
                    50
                }
                fetchMoreMessages(conv, 0, neededCount, true)
            }
    }

    /**
     * Asks the server for a page of one conversation's items, newest first, starting at offset.
     * The reply arrives in onFetchRangeComplete.
     */
    fun fetchMoreMessages(conversation: ImConversationData, offset: Int, count: Int, includeDeleted: Boolean = false) {
         val sipaddr = createSmsSyncAccount(conversation)
         // If no remote conversation id can be built for the conversation, the method returns
         // without sending anything.
         val conversationID = createSyncSmsConversationId(conversation) ?: return
         // Both revision bounds are 0, only item type 2 is listed, and paging relies on offset and
         // numberOfMessages.
         val request = FetchRangeRevisionRequest (
             lowestRevision = 0,
             highestRevision = 0,
             listItemTypes = mutableListOf(2),
             conversationID = conversationID,
             accountSync = sipaddr,
             includeDeleted = includeDeleted,
             numberOfMessages = count,
             offset = offset,
             ascending = false
        )
        connection.send(request)
    }

    /**
     * Applies one page of fetched items to the local conversation, then resends that
     * conversation's pending requests. Replay happens only once the conversation has been fetched.
     */
    override fun onFetchRangeComplete(ignored: SipRemoteSync, event: RemoteSyncEvents.FetchRangeCompleteEvent) {
        Log.d(TAG, "SMS API EVENT: $event")
        // An empty page returns early. Pending requests are then not replayed for that
        // conversation.
        if(event.itemsList.isNullOrEmpty()) {
            return
        }
        alignWithXmpp(event.itemsList)
        // The whole page is put into the conversation of its first item, so every item is assumed
        // to belong to one thread.
        val conv = storage().getConversationByRemoteKeyAndType(createBuddyKeyFromItem(event.itemsList.first()), ChatType.SMS_API.typeId)
        if(conv == null) {
            CrashInDebug.with(TAG, "Fetch range revision returned for conversation that is not present locally")
            return
        }
        for (item in event.itemsList) {
            val im = mapSmsSyncItemToIM(item, clockDiff)
            im.conversationId = conv.id
            val localIM = storage().getMessageByExternalId(im.externalId)
            localIM?.let {
                // A server-deleted message also loses its pending sync requests first, so none of
                // them can be resent for a message that is gone.
                if(item.itemDeleted) {
                    // Need to remove pending requests for this im
                    storage().syncDao.delete(storage().syncDao.getAllRequestsByRecordId(localIM.id, RecordType.IM))
                    localIM.deleted = true
                    storage().removeMessage(localIM)
                } else {
                    // Read state only moves from unread to read here; a message read locally is
                    // never set back to unread.
                    if(im.isRead && !localIM.isRead) {
                        localIM.markRead()
                        storage().markMessagesRead(listOf(localIM))
                    }
                }
            } ?: run {
                // Items with no local match by external id are added as new messages.
                storage().addMessage(im)
            }
        }

        // A pending mark-seen request for the whole conversation is resent before the per-message
        // requests.
        val seenRequest = storage().syncDao.getPendingRequest(conv.id, RequestType.UPDATE_AS_SEEN, RecordType.CONVERSATION)
        seenRequest?.let {
            updateAsSeen(conv, it)
        }
        val batchSend = mutableListOf<ImSyncEntMerge>()
        val deleteSend = mutableListOf<ImSyncEntMerge>()
        val as6SeenSend = mutableListOf<ImSyncEntMerge>()
        val allPendingRequests = storage().syncDao.getAllPendingImRequestsByConversation(conv.id)

        // Pending message requests are split by type. Other types are left pending and are not
        // resent here.
        for (imSync in allPendingRequests) {
            when (imSync.requset.requestType) {
                RequestType.SYNC_ITEM -> {
                    // Messages about to be resent get status 1 in storage before the batch goes
                    // out.
                    imSync.im.status = 1
                    storage().updateMessage(imSync.im)
                    batchSend.add(imSync)
                }
                RequestType.UPDATE_AS_SEEN -> {
                    as6SeenSend.add(imSync)
                }
                RequestType.DELETE_ITEM -> {
                    deleteSend.add(imSync)
                }
                else -> Unit
            }
        }

        // Each group goes out as one batch request: sync items first, then seen, then deletes.
        if(batchSend.isNotEmpty()) {
            add(batchSend.map { it.im to it.requset })
        }

        if(as6SeenSend.isNotEmpty()) {
            updateAsSeen(as6SeenSend.map { it.im to it.requset })
        }

        if(deleteSend.isNotEmpty()) {
            remove(deleteSend.map { it.im to it.requset })
        }
    }

    /**
     * Asks the server to update one item by server id. The request differs from updateAsSeen(im,
     * request) only in its third argument, which is true here. The direction value is 1 for
     * incoming and 0 otherwise.
     */
    fun remove(im: InstantMessageData, request: SyncRequestEntity) {
        val updateItemRequest = UpdateItemRequest(
                im.serverId,
                true,
                true,
                if (im.isIncoming) 1 else 0,
                im.externalId)
        val id = connection.send(updateItemRequest)

        request.requestId = id
        request.tryCount +=1
        storage().syncDao.update(request)
    }

    /**
     * Batch delete. It builds parallel lists in which index i of account, conversation and server
     * id all describe the same message.
     */
    fun remove(items: List<Pair<InstantMessageData, SyncRequestEntity>>) {
        val accounts = mutableListOf<String>()
        val serverIds = mutableListOf<Long>()
        val conversations = mutableListOf<String>()

        items.forEach {
            val im = it.first
            val request = it.second

            val conv = storage().getConversationById(im.conversationId)

            // Messages whose conversation yields no remote id are left out of the lists, so the
            // lists keep equal lengths.
            val remoteConversation = createSyncSmsConversationId(conv)
            if(remoteConversation != null) {
                conversations.add(remoteConversation)
                accounts.add(createSmsSyncAccount(conv))
                serverIds.add(im.serverId)
            }
        }

        // One item type per server id, so this list has the same length as the others. Here every
        // entry is 2.
        val serviceVisibilityItems = serverIds.map { 2 }

        val requestId = connection.send(UpdateItemsRequest(
                account = accounts,
                itemType = serviceVisibilityItems,
                conversationIDs = conversations,
                serverIds = serverIds,
                read = false,
                deleted = true
        ))

        // Every record in items gets the request id, including any whose message was left out of
        // the lists above.
        items.map { it.second }.forEach {
            it.requestId = requestId
            it.tryCount += 1
        }
        storage().syncDao.update(items.map { it.second })
    }

    /**
     * Single-message mark-seen. It follows the same send, stamp and save pattern as remove(im,
     * request).
     */
    fun updateAsSeen(im: InstantMessageData, request: SyncRequestEntity) {
        val updateItemRequest = UpdateItemRequest(
                im.serverId,
                true,
                false,
                if (im.isIncoming) 1 else 0,
                im.externalId)
        val id = connection.send(updateItemRequest)

        request.requestId = id
        request.tryCount +=1
        storage().syncDao.update(request)
    }

    /**
     * Only logs the event; nothing in storage changes here.
     */
    override fun onUpdateItemsComplete(ignored: SipRemoteSync, event: RemoteSyncEvents.UpdateItemsCompleteEvent) {
        Log.d(TAG, "SMS API EVENT: $event")
    }

    /**
     * Completion of a single-item update. The matching record is deleted first, then the local
     * message is removed or updated from the returned delta.
     */
    override fun onUpdateItemComplete(ignored: SipRemoteSync, event: RemoteSyncEvents.UpdateItemCompleteEvent) {
        Log.d(TAG, "SMS API EVENT: $event")
        storage().syncDao.deleteByRequestId(event.requestID)
        val syncItem = event.delta

        val localIM = storage().getMessageByExternalId(syncItem.clientID)

        localIM?.let { im ->
            if(syncItem.itemDeleted) {
                storage().removeMessage(im)
            } else {
                im.serverId = syncItem.serverID
                im.syncRev = event.revision

                if (im.isIncoming) {
                    // Only incoming messages get a status here, 11 when the delta is read and 10
                    // when it is not.
                    im.status = if (syncItem.itemRead) 11 else 10
                }

                storage().updateMessage(im)
            }
        } ?: run {
            CrashInDebug.with(TAG, "Update item completed for im that is not present locally")
        }
    }

    /**
     * Asks the server to update a whole conversation. It returns without sending if no remote
     * conversation id can be built. The reply arrives in onConversationUpdated.
     */
    fun remove(conversation: ImConversationData, request: SyncRequestEntity) {
        val sipaddr = createSmsSyncAccount(conversation)
        val conversationID = createSyncSmsConversationId(conversation) ?: return
        val requestId = connection.send(
                UpdateConversationRequest(
                        sipaddr,
                        conversationID,
                        0,
                        true,
                        true
                ))
        request.requestId = requestId
        request.tryCount +=1
        storage().syncDao.update(request)
    }

    /**
     * Same request as remove(conversation, request) except for the last flag, which is false here.
     */
    fun updateAsSeen(conversation: ImConversationData, request: SyncRequestEntity) {
        val sipaddr = createSmsSyncAccount(conversation)
        val conversationID = createSyncSmsConversationId(conversation) ?: return
        val requestId = connection.send(
                UpdateConversationRequest(
                        sipaddr,
                        conversationID,
                        0,
                        true,
                        false
                ))
        request.requestId = requestId
        request.tryCount +=1
        storage().syncDao.update(request)
    }

    /**
     * Batch mark-seen. It builds the lists the same way as remove(items) but sends read true and
     * deleted false.
     */
    fun updateAsSeen(items: List<Pair<InstantMessageData, SyncRequestEntity>>) {
        val accounts = mutableListOf<String>()
        val serverIds = mutableListOf<Long>()
        val conversations = mutableListOf<String>()

        items.forEach {
            val im = it.first
            val request = it.second

            val conv = storage().getConversationById(im.conversationId)

            val remoteConversation = createSyncSmsConversationId(conv)
            if(remoteConversation != null) {
                conversations.add(remoteConversation)
                accounts.add(createSmsSyncAccount(conv))
                serverIds.add(im.serverId)
            }
        }

        // Every item type here is 0, one per server id.
        val serviceVisibilityItems = serverIds.map { 0 }

        val requestId = connection.send(UpdateItemsRequest(
                account = accounts,
                itemType = serviceVisibilityItems,
                conversationIDs = conversations,
                serverIds = serverIds,
                read = true,
                deleted = false
        ))

        items.map { it.second }.forEach {
            it.requestId = requestId
            it.tryCount += 1
        }
        storage().syncDao.update(items.map { it.second })
    }

    /**
     * Server push about items by server id. Deletion and read are separate checks, so one event
     * can do both.
     */
    override fun onItemsUpdated(ignored: SipRemoteSync, event: RemoteSyncEvents.ItemsUpdatedEvent) {
        Log.d(TAG, "OnNotificationUpdate  items count: ${event.serverIDs.size}")

        // Looks up each server id in storage. The resulting list has one entry per id, in event
        // order.
        val items = event.serverIDs.map {
            storage().getMessageByServerId(it)}

        if(event.isDeleted) {
            storage().removeMessagesBlocking(items)
        }
        if(event.isRead) {
            for(item in items) {
                item.markRead()
            }
            storage().markMessagesRead(items)
        }
    }

    /**
     * A positive requestID marks a reply to a conversation request sent from here. Any other value
     * is a change pushed by the server and is found by parsing the conversation id.
     */
    override fun onConversationUpdated(ignored: SipRemoteSync, event: RemoteSyncEvents.ConversationUpdatedEvent) {
        Log.d(TAG, "SMS API EVENT: $event")
        if(event.requestID >0) {
            if(event.setItemsDeleted) {
                com.lanvino.common.util.Log.d(TAG, "Conversation with id ;;; deleted from server...deleting it locally ")
                val request = storage().syncDao.getByRequestId(event.requestID)
                if(request == null) {
                    CrashInDebug.with(TAG, "Conversation updated but request is not stored")
                    return
                }

                // recordId of the stored request is the local conversation id that
                // remove(conversation, request) was called for.
                val conv = storage().getConversationById(request.recordId) ?: run {
                    CrashInDebug.with(TAG, "Conversation delete updated returned but conversation already deleted")
                    return
                }

                storage().physicalRemoveConversation(conv)
            }
            // The request record is deleted whether or not the delete flag was set, so a mark-seen
            // reply also clears its record.
            storage().syncDao.deleteByRequestId(event.requestID)
            return
        }

        // Throws IllegalStateException when the id has fewer than three colon-separated parts. It
        // is not caught in this method.
        val convId = parseConversationId(event, data)

        val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.SmsApi, convId.localAddress, convId.remoteAddress)

        val conv = storage().getConversationByRemoteKeyAndType(key, ChatType.SMS_API.typeId) ?: run {
            CrashInDebug.with(TAG, "Conversation updated that is not stored locally")
            return
        }

        // A delete removes every message of the conversation, then the conversation itself.
        // Otherwise a read flag marks its messages read.
        if(event.setItemsDeleted) {
            val allMessages = storage().getAllMessagesForConversation(conv.id, true)
            storage().removeMessagesBlocking(allMessages)
            storage().physicalRemoveConversation(conv)
        } else if(event.setItemsRead) {
            storage().updateConversation(conv)
            storage().markMessagesRead(conv)
        }
    }

    /**
     * Server push of new or changed items. Each item is created, deleted or marked read locally,
     * and unknown conversations are created on the fly.
     */
    override fun onNotificationUpdate(ignored: SipRemoteSync, event: RemoteSyncEvents.NotificationUpdateEvent) {
        Log.d(TAG, "SMS API EVENT: $event")
        // Addresses are suffixed in place before the conversation lookup, so keys match those
        // built in onFetchConversationComplete.
        alignWithXmpp(event.itemsList)
        for (syncItem in event.itemsList) {
            val conv = getCovnersation(syncItem)
            val im = mapSmsSyncItemToIM(syncItem, clockDiff)
            im.syncRev = event.revision
            // An item for an unknown conversation creates that conversation with the item as its
            // first message, unless the item is a deletion, which is skipped.
            if(conv == null) {
                if(syncItem.itemDeleted) {
                    CrashInDebug.with(TAG, "Delete update but conversation is not stored locally")
                    continue
                }
                val convData = mapSmsSyncItemToConverData(syncItem)

                val convId = storage().addConversationNew(convData)
                im.conversationId = convId
                storage().addMessage(im)
                continue
            } else {
                im.conversationId = conv.id
                val localIM = storage().getMessageByExternalId(im.externalId)
                // Existing messages are matched by external id. Deletion follows the mapped
                // message's deleted flag, and read state only moves to read.
                localIM?.let { local ->
                    if(im.deleted) {
                        local.deleted = true
                        storage().removeMessage(local)
                    } else if(im.isRead && !local.isRead) {
                        local.markRead()
                        storage().markMessagesRead(listOf(local))
                    }
                } ?: run {
                    storage().addMessage(im)
                }
            }
        }
    }

    override fun onMessageCount(ignored: SipRemoteSync, event: RemoteSyncEvents.MessageCountEvent) {
        Log.d(TAG, "SMS API EVENT: $event")
    }

    /**
     * Failure of any request. A failed sync item's message gets status 3. The record stays in
     * storage with requestId set to -1 rather than being deleted.
     */
    override fun onError(ignored: SipRemoteSync, event: RemoteSyncEvents.OnErrorEvent) {
        Log.d(TAG, "SMS API EVENT: $event")
        val request = storage().syncDao.getByRequestId(event.requestID)
        request?.let {
            if(it.requestType == RequestType.SYNC_ITEM) {
                val im = storage().getMessageById(request.recordId)
                im.status = 3
                storage().updateMessage(im)
            }
            it.requestId = -1
            storage().syncDao.update(it)
        }
    }

    /**
     * Later outgoing timestamps and incoming mappings use this new offset. Items already sent keep
     * the old one.
     */
    override fun onTimestampDelta(ignored: SipRemoteSync, event: RemoteSyncEvents.TimestampDeltaEvent) {
        Log.d(TAG, "SMS API EVENT: $event")
        clockDiff = event.timestampDelta
    }

    /**
     * Maps the numeric connection state to ERemoteSyncState. 0 is Disconnected, 1 is Connecting, 2
     * is Connected and any other value is Failed. Reaching 2 also starts a conversation fetch and
     * resends pending sync items.
     */
    override fun onConnectionState(ignored: SipRemoteSync, event: RemoteSyncEvents.ConnectionStateEvent) {
        val state = event.currentState
        val mappedState = when {
            state == 0 -> ERemoteSyncState.Disconnected
            state == 1 -> ERemoteSyncState.Connecting
            state == 2 -> {
                fetchConversations(0)
                val pendingItems = mutableListOf<Pair<InstantMessageData, SyncRequestEntity>>()
                // Only pending SYNC_ITEM requests for messages are collected here. Seen and delete
                // requests are replayed later, per conversation, in onFetchRangeComplete.
                storage().syncDao.getAllPendingByType(RequestType.SYNC_ITEM, RecordType.IM).forEach {
                    val smsSyncIm = storage().getMessageById(it.recordId)
                    val conversation = storage().getConversationById(smsSyncIm.conversationId)

                    // Pending items of other chat types are skipped. Each SMS item is set to
                    // status 1 before the batch add.
                    if(conversation.isSMSApiType) {
                        smsSyncIm.status = 1
                        storage().updateMessage(smsSyncIm)
                        pendingItems.add(smsSyncIm to it)
                    }
                }

                if(pendingItems.isNotEmpty()) {
                    add(pendingItems)
                }
                ERemoteSyncState.Connected
            }
            else -> ERemoteSyncState.Failed
        }

        // Every state event is pushed to subscribers, including repeats of the same state.
        stateSub.onNext(mappedState)
    }

    override fun onSetAccounts(ignored: SipRemoteSync, event: RemoteSyncEvents.SetAccountsEvent) {
        Log.d(TAG, "SMS API EVENT: $event")
    }

    /**
     * For example, "x:alice:bob" with account domain "d" gives local "alice@d" and remote "bob@d".
     * The first part and any parts after the third are ignored.
     */
    private fun parseConversationId(request: RemoteSyncEvents.ConversationUpdatedEvent, data: AccountData): ConversationId {
        val split = request.conversationID.split(':')
        if(split.size < 3) {
            throw IllegalStateException("Invalid format of conversationID: ${request.conversationID}")
        } else {
            val domain = data.getStr(EAccountSetting.Domain)
            return ConversationId("${split[1]}@${domain}", "${split[2]}@${domain}")
        }
    }

    /**
     * Appends a fixed host suffix to account, to and from on the item itself. Calling it twice on
     * the same item appends the suffix twice.
     */
    private fun alignWithXmpp(item: RemoteSyncItem) {
        item.account += "@messaging-host.example"
        item.to += "@messaging-host.example"
        item.from += "@messaging-host.example"
    }

    /**
     * map is used only for its side effects; the returned list of Unit is not used by callers.
     */
    private fun alignWithXmpp(items: List<RemoteSyncItem>) = items.map { alignWithXmpp(it) }

    /**
     * Finds the local SMS conversation whose buddy key matches the item, or returns null if there
     * is none.
     */
    private fun getCovnersation(item: RemoteSyncItem) = storage().getConversationByRemoteKeyAndType(createBuddyKeyFromItem(item), ChatType.SMS_API.typeId)
}
