/*
 * Keeps the local call log database in step with a remote sync server over a single connection, in
 * both directions. The constructor configures the connection, subscribes to every event stream the
 * handler exposes, and then connects. Incoming notifications, fetch results and completion events
 * are turned into database writes on the call log table. Outgoing work is queued as sync table
 * rows that carry the id of the request that was sent; completion events later find those rows by
 * that request id and delete them. Public add, remove and markAsSeen calls send requests at once
 * and record those rows; dispose tears everything down.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.remotesync.SyncItemRequest
import com.lanvino.common.controller.remotesync.SyncItemsRequest
import com.lanvino.common.controller.remotesync.UpdateItemRequest
import com.lanvino.common.controller.remotesync.UpdateItemsRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.pb.WebSocketSettings

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Inner module of the call log remote storage.
 */
internal class Module(syncApi: SipRemoteSyncApi,
                      accounts: IAccounts,
                      internal val settings: Settings,
                      internal val baseDao: CallLogBaseDao,
                      private val hardDelete: HardDelete,
                      private val syncDao: SyncDao) {


    private val TAG = "CallLogRemoteStorage-Module"

    // Execute any incoming update in single thread
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A scheduler backed by the single-thread executor is handed to the handler, so any work it
     * runs there runs one task at a time; dispose shuts this executor down.
     */
    private val scheduler: Scheduler = Schedulers.from(executor)

    // Single inner handler created to listen to all history entries to be stored in this DB
    private val handler = CallLogSyncHandler(settings, deviceInfo.clientDeviceHash, scheduler)

    /**
     * The connection owns the handler, and every event stream below is read from
     * `connection.handler`, which is the same object as `handler`.
     */
    private val connection: RemoteSyncConnection<CallLogSyncHandler> = RemoteSyncConnection(syncApi, handler)

    /**
     * Holds every subscription made in init so that dispose can cancel them together.
     */
    private val disposable = CompositeDisposable()

    /**
     * A BehaviorSubject replays the latest connection state to each new subscriber of `state`.
     */
    private val stateSub = BehaviorSubject.create<ERemoteSyncState>()
    /**
     * Serialized, so state pushes from any thread reach observers one at a time; hide() keeps
     * callers from casting it back and emitting states themselves.
     */
    val state: Observable<ERemoteSyncState> = stateSub.toSerialized().hide()

    init {
        // The order below matters: configure first, then wire every stream, and connect only at
        // the very end.
        Log.d(TAG, "Creating call log remote storage inner module")

        // Only non-temporary SIP accounts take part in sync; each is wrapped with its account
        // data.
        val syncAccounts = accounts
                .getAccounts { it.type == EAccountType.Sip && !it.isTemporary }
                .map { SyncAccount(it.data) }
                .toMutableList()

        // The fixed conference URI is added as an extra sync account only when both collaboration
        // settings are true.
        if (settings.getBool(ESetting.CollaborationEnabled) && settings.getBool(ESetting.FeatureCollaboration)) {
            syncAccounts.add(SyncAccount(EAccountType.Sip, "sip:conference@vccs"))
        }


        // Each read of webSocSettings and deviceInfo builds a fresh object from the current
        // settings and device.
        val connSettings = RemoteSyncConnection.Settings(webSocSettings, deviceInfo, settings.getStr(ESetting.CallHistoryStrettoSyncPassword), syncAccounts)
        connection.configure(connSettings)

        // Remote deletions, from single or batch notifications, remove the local rows by server
        // id.
        disposable += deleteUpdates(connection)
                .subscribe(
                        { hardDelete.deleteByServerId(it) },
                        { Log.e(TAG, "NotificationUpdate: Delete update handler", it) }
                )

        // Items marked seen elsewhere are found locally and stored with unread set to false.
        disposable += seenUpdates(connection, baseDao)
                .subscribe(
                        {
                            it.unread = false
                            baseDao.update(it)
                        },
                        { Log.e(TAG, "NotificationUpdate: Seen update handler", it) }
                )

        // A non-deleted notification with no local row for its server id is inserted as a new row.
        disposable += newItemUpdates(connection, baseDao)
                .subscribe(
                        {
                            baseDao.put(it)
                        },
                        { Log.e(TAG, "NotificationUpdate: New item handler") }
                )

        // A non-deleted notification that already has a local row carries that row's id, so update
        // overwrites the existing row and does not add a duplicate.
        disposable += onMultipleClientsSyncedUpdate(connection, baseDao).subscribe(
                { baseDao.update(it) },
                { Log.e(TAG, "NotificationUpdate: Already synced item update") }
        )

        // syncItemCompleted is split three ways by its flags; preexisting and plain updates never
        // overlap, because one requires preexists and the other excludes it.
        disposable += handlePreexistingItems(connection.handler.syncItemCompleted)
                .subscribe(
                        {
                            Log.d(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Deleted locally created item with server id: $it")
                        },
                        { Log.e(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Error occurred.", it) }
                )

        // The server id is stored first, then the pending SYNC_ITEM row for that call log is
        // dropped, so a later fetch-range pass does not resend it.
        disposable += handleSyncItemUpdate(connection.handler.syncItemCompleted)
                .map {
                    syncDao.deleteBy(it.id, Action.SYNC_ITEM)
                    it
                }
                .subscribe(
                        {
                            Log.d(TAG, "SyncItemsCompleteEvent: Handling sync item update. Synced call log entity updated. Server id: ${it.serverId}")
                        },
                        { Log.d(TAG, "SyncItemsCompleteEvent: Handling sync item update. Error occurred.", it) }
                )

        // A completed sync that reports deletion removes the local row by server id.
        disposable += handleItemDeleted(connection.handler.syncItemCompleted)
                .subscribe(
                        {
                            Log.d(TAG, "SyncItemsCompleteEvent: Handling item deleted. Item deleted with server id : $it")
                        },
                        { Log.e(TAG, "SyncItemsCompleteEvent: Handling item deleted. Error!", it) }
                )

        // The three fetch-range streams each see every fetched item: new ones are inserted,
        // existing ones merged, deleted ones removed.
        disposable += filterNewItems(connection.handler.fetchRangeCompleted)
                .subscribe(
                        { baseDao.put(it) },
                        { Log.d(TAG, "FetchRangeComplete: Handle not deleted items. Error!", it) }
                )

        disposable += filterAndMergeRemoteUpdate(connection.handler.fetchRangeCompleted)
                .subscribe(
                        { baseDao.update(it) },
                        { Log.d(TAG, "FetchRangeComplete: Handle not deleted items. Error!", it) }
                )

        // The onNext is empty because handleDeletedItems performs the deletion inside its own map.
        disposable += handleDeletedItems(connection.handler.fetchRangeCompleted)
                .subscribe(
                        { },
                        { Log.d(TAG, "FetchRangeComplete: Handle deleted items. Error!", it) }
                )

        // The same deletion handler is reused for single-item update completions.
        disposable += handleItemDeleted(connection.handler.updateItemCompleted)
                .subscribe(
                        {
                            Log.d(TAG, "UpdateItemCompleteEvent: Handling item deleted. Item deleted with server id : $it")
                        },
                        { Log.e(TAG, "UpdateItemCompleteEvent: Handling item deleted. Error!", it) }
                )

        // A successful non-deleted single update clears the MARK_AS_SEEN row of the matching local
        // entity; no local match means nothing is cleared.
        disposable += connection.handler.updateItemCompleted
                .filter { !it.deleted }
                .flatMapMaybe { update ->
                    baseDao.getByServerId(update.serverId, settings.owner)
                            .filter { it.isNotEmpty() }
                            .map { it.first() }
                }
                .subscribe(
                        {
                            syncDao.deleteBy(it.id, Action.MARK_AS_SEEN)
                            Log.d(TAG, "UpdateItemCompleteEvent: Handling sync item update. Synced call log entity updated. Server id: ${it.serverId}")
                        },
                        { Log.d(TAG, "UpdateItemCompleteEvent: Handling sync item update. Error occurred.", it) })


        // Batch completions are matched to their queued rows through the request id stamped on
        // those rows when the batch was sent.
        disposable += connection.handler.updateItemsCompleted
                .filter { it.read }
                .subscribe(
                        {
                            syncDao.deleteByReqeustId(it.requestId)
                        },
                        { Log.d(TAG, "UpdateItemsCompleteEvent: Handling read items update. Error occurred.", it) }
                )

        // For a delete batch, the queued rows are dropped and then the local rows are removed for
        // every server id in the event.
        disposable += connection.handler.updateItemsCompleted
                .filter { it.delete }
                .subscribe(
                        {
                            syncDao.deleteByReqeustId(it.requestId)
                            hardDelete.deleteByServerIds(it.serverIds)
                        },
                        { Log.d(TAG, "UpdateItemsCompleteEvent: Handling delete items update. Error occurred.", it) }
                )

        // On a request error, rows carrying that request id are reset to request id 0, the value
        // new rows hold before a send, so no later completion event matches them.
        disposable += connection.handler.error
                .flatMapSingle { syncDao.getByRequestId(it.requestId) }
                .map {
                    it.map { syncEntity ->
                        syncEntity.requestId = 0L
                        syncEntity
                    }
                }
                .subscribe({ syncDao.update(it) }, { Log.e(TAG, "Error handling stream", it) })

        // Every connection event forwards its current state to `state` observers.
        disposable += handler.connection
                .subscribe(
                        { stateSub.onNext(it.currentState) },
                        { Log.e(TAG, "Conneciton state stream", it) }
                )

        // On every connect, request the latest revision range for each configured account
        disposable += connection.handler.connection
                .filter(ConnectedStateFilter)
                .flatMapIterable { connection.accounts }
                .map(FetchRangeRevisionRequestFunction)
                .subscribe(
                        { connection.send(it) },
                        {
                            Log.e(TAG, "Connection stream", it)

                        }
                )

        // Once ranges for all accounts are fetched, send pending sync items and store the request id
        disposable += connection.handler.fetchRangeCompleted
                .buffer(connection.accounts.size)
                .flatMapSingle { syncDao.getAllJoinedItemsBy(settings.owner) }
                .map { it.filter { it.item.action == Action.SYNC_ITEM } }
                .filter { it.isNotEmpty() }
                .map {
                    // Each queued call log is converted with the connection's bit helper and the
                    // handler's timestamp delta, the same as in the single and batch add methods.
                    val dummyMsg = it.map { it.callLog.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta) }
                    // send returns the request id, which ties the later completion event back to
                    // these rows.
                    val reqId = connection.send(SyncItemsRequest(dummyMsg))
                    val syncEntities = it.map { it.item }
                    Pair(reqId, syncEntities)
                }
                .subscribe(
                        {
                            val requestId = it.first
                            val syncEntities = it.second
                            // Stamping and saving the request id lets the completion handlers find
                            // and delete exactly these rows.
                            syncEntities.forEach { it.requestId = requestId }
                            syncDao.update(syncEntities)
                        },
                        {
                            Log.e(TAG, "Up sync stream", it)
                        })

        // buffer waits for one fetch-range event per account, with the count read once when the
        // chain is built; with 2 accounts, the 2nd, 4th and later even events each start a pass.
        // This pass picks every queued row whose call log is deleted, whatever its action, and
        // sends them all as one delete batch.
        disposable += connection.handler.fetchRangeCompleted
                .buffer(connection.accounts.size)
                .flatMapSingle { syncDao.getAllJoinedItemsBy(settings.owner) }
                .map { it.filter { it.callLog.deleted }}
                .filter { it.isNotEmpty() }
                .subscribe({
                    val callLogs = ArrayList<CallLogEntity>()
                    val syncEntities = ArrayList<SyncEntity>()
                    it.forEach {
                        callLogs.add(it.callLog)
                        syncEntities.add(it.item)
                    }
                    // read = false and delete = true mark this as a delete batch, which the
                    // updateItemsCompleted delete handler then matches.
                    val requestId = connection.send(createUpdateItemsRequest(callLogs, read = false, delete = true))
                    syncEntities.forEach { it.requestId = requestId }
                    syncDao.update(syncEntities)
                },
                {
                    Log.e(TAG, "Up sync stream", it)
                })

        // Only MARK_AS_SEEN rows whose call log is already read and not deleted qualify, so rows
        // that are also going out in the delete pass are not sent twice.
        disposable += connection.handler.fetchRangeCompleted
                .buffer(connection.accounts.size)
                .flatMapSingle { syncDao.getAllJoinedItemsBy(settings.owner) }
                .map { it.filter { it.item.action == Action.MARK_AS_SEEN && !it.callLog.unread && !it.callLog.deleted } }
                .filter { it.isNotEmpty() }
                .subscribe({
                    // Read rows not pending deletion go out as one read batch. The filter above
                    // skips sending when there are none.
                    val callLogs = ArrayList<CallLogEntity>()
                    val syncEntities = ArrayList<SyncEntity>()
                    it.forEach {
                        callLogs.add(it.callLog)
                        syncEntities.add(it.item)
                    }
                    // read = true and delete = false route the completion to the read handler,
                    // which deletes these rows by request id.
                    val requestId = connection.send(createUpdateItemsRequest(callLogs, read = true, delete = false))
                    syncEntities.forEach { it.requestId = requestId }
                    syncDao.update(syncEntities)
                },
                {
                    Log.e(TAG, "Up sync stream", it)
                })

        // Connect whenever the app is brought to foreground
        disposable += BriaGraph.backgroundOrForegroundObservable
                .observable
                .filter {
                    it == BackgroundOrForegroundState.Foreground
                }
                .subscribe(
                        {
                            Log.d(TAG, "Calling connect on remote sync connection app is in foreground")
                            // Foreground events skip the debounce below, so connecting happens
                            // right away.
                            connection.connect()
                        },
                        { Log.e(TAG, "Error occurred on back/foreground stream", it) })


        // Disconnect once the app has stayed in background for 5 seconds
        disposable += BriaGraph.backgroundOrForegroundObservable
                .observable
                .debounce(5, TimeUnit.SECONDS, Schedulers.computation())
                .filter {
                    // debounce emits only after 5 seconds with no new state; background then
                    // foreground within 3 seconds emits only Foreground, which this filter drops,
                    // so no disconnect happens.
                    it == BackgroundOrForegroundState.Background
                }
                .subscribe(
                        {
                            Log.d(TAG, "Calling disconnect on sync connection as app is in background more than 5 seconds")
                            connection.disconnect()
                        },
                        { Log.e(TAG, "Error occurred on back/foreground stream", it) })

        // Connecting last means every subscription above is already in place when the first
        // connection events arrive.
        connection.connect()
    }

    /**
     * A getter with no backing field, so the URL is read from settings each time it is used.
     */
    private val webSocSettings: WebSocketSettings
        get() {
            val res = WebSocketSettings()
            res.webSocketURL = settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
            res.webSocketURL = settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
            // JSON payload logging is switched off for this socket.
            res.isLogJSONPayload = false
            return res
        }

    /**
     * Built fresh on every read; the handler and the connection settings each get their own copy.
     */
    private val deviceInfo: com.rendator.sdk.pb.Remotesync.ClientDeviceInfo
        get() {
            val res = com.rendator.sdk.pb.Remotesync.ClientDeviceInfo()
            // If reading the hashed device id throws a SecurityException, the hash is left unset
            // while the name and platform are still filled in.
            try {
                res.clientDeviceHash = Utils.System.getHashedDeviceId(BriaGraph.application.applicationContext)
            } catch (se: java.lang.SecurityException) {
                Log.e(TAG, "Currently, application will not be entered without phone permission: $se")
            }

            res.clientDeviceName = Utils.getDevice(BriaGraph.application.applicationContext).deviceModelVerbose
            res.clientDevicePlatform = "Android"
            return res
        }

    /**
     * Builds parallel lists in which index i of the URI, type and server id lists all refer to the
     * i-th call log, and sends no device hashes.
     */
    private fun createUpdateItemsRequest(callLogs: List<CallLogEntity>, read: Boolean, delete: Boolean): UpdateItemsRequest {
            val sipUris = ArrayList<String>()
            val serverIds = ArrayList<Long>()
            val itemTypes = ArrayList<Int>()
        callLogs.forEach {
            // Both conference call types use the fixed conference URI; any other type uses the
            // account's own user and domain, such as "sip:u@d" for username u and domain d.
            if (it.callType == CallType.CONFERENCE_HOSTED || it.callType == CallType.CONFERENCE) {
                sipUris.add("sip:conference@vccs")
            } else {
                sipUris.add("sip:${it.accountUsername}@${it.accountDomain}")
            }
            serverIds.add(it.serverId)
            // Every entry gets the same item type value.
            itemTypes.add(3)
        }
            val deviceHashes = emptyList<String>()

            return UpdateItemsRequest(sipUris, itemTypes, deviceHashes, serverIds, read, delete)
        }

    /**
     * Sends one call log up at once and records a SYNC_ITEM row, so the fetch-range pass can
     * resend it if no completion ever removes the row.
     */
    fun add(logId: Long) {
        val item = baseDao.getBlocking(logId, settings.owner)

        // The second lookup ignores owner filtering only to report whether the row belongs to
        // another user or is deleted; nothing is sent.
        if (item == null) {
            val callLog = baseDao.getById(logId)
            val sameUser = callLog?.provisioningUser == settings.owner
            CrashInDebug.with(TAG, "ADD: No call log entity with id: $logId, alternative query: sameUser: $sameUser deleted: ${callLog?.deleted}, acc: ${callLog?.accountDomain}")
            return
        }

        // The third constructor argument is the request id; it stays 0 until send returns the real
        // one.
        val syncEntity = SyncEntity(0,logId, 0, Action.SYNC_ITEM)
        syncEntity.requestId = connection.send(
                SyncItemRequest(
                        item.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta)
                )
        )
        // Counts this send as one attempt before the row is stored.
        syncEntity.tryCount++
        syncDao.put(syncEntity)
    }

    /**
     * Sends several call logs in one SyncItemsRequest and records one SYNC_ITEM row per log, all
     * with the same request id.
     */
    fun add(logIds: List<Long>) {
        val items = logIds.map {
            val item = baseDao.getBlocking(it, settings.owner)
            if (item == null) {
                CrashInDebug.with(TAG, "ADD: No call log entity with id: $it")
                // map is inline, so this return leaves add itself: one missing id means no item in
                // the list is sent or recorded.
                return
            }
            item
        }
        val dummyMsg = items.map { it.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta) }
        val reqId = connection.send(SyncItemsRequest(dummyMsg))
        val syncEntities = items.map {
            // The rows are built only after send, so each one is created with the real request id
            // and a try count of 1.
            val syncEntity = SyncEntity(0,it.id, reqId, Action.SYNC_ITEM)
            syncEntity.tryCount = 1
            syncEntity
        }
        syncDao.put(syncEntities)
    }

    // Note we use logId vs serverId
    fun remove(logId: Long) {
        // A missing row is reported and ends the call; nothing is sent.
        val item = baseDao.getBlocking(logId, settings.owner, 1) ?: return CrashInDebug.with(TAG, "REMOVE: No call log entity with id: $logId")

        // Not synced yet
        if (item.serverId == 0L) {
            // At any case we can abort the SYNC_ITEM item request since the item will be deleted already
            val syncItem = syncDao.getByActionAndLogIdBlocking(logId, Action.SYNC_ITEM, settings.owner).blockingGet()
            // A server id of 0 together with a pending SYNC_ITEM row means the server never got
            // this item, so it is removed locally with its queued rows and no request is sent.
            if (syncItem != null) {
                hardDelete.delete(logId)
                syncDao.delete(syncItem.item)
                syncDao.deleteBy(logId, Action.MARK_AS_SEEN)
                return
            }
        }
        // Pending MARK_AS_SEEN work is dropped because a delete supersedes it.
        syncDao.deletePendingBy(logId,Action.MARK_AS_SEEN)

        val syncEntity = SyncEntity(0,logId, 0, Action.DELETE_ITEM)
        // The third argument is true here and false in markAsSeen; the other arguments are built
        // the same way.
        syncEntity.requestId = connection.send(
                UpdateItemRequest(
                        item.serverId, true, true, getItemState(item), item.id.toString(), item.durationSeconds))
        syncEntity.tryCount++
        syncDao.put(syncEntity)
    }

    /**
     * Batch form of remove: unknown ids are skipped, and unsynced items with a pending SYNC_ITEM
     * row are deleted locally and dropped from the batch.
     */
    fun remove(logIds: List<Long>) {
        val items = logIds.mapNotNull {
            val item = baseDao.getBlocking(it, settings.owner, 1)
            if (item == null) {
                CrashInDebug.with(TAG, "MARK AS SEEN: No call log entity with id: $it")
                null
            } else {
                item
            }
        }.mapNotNull {
            // Not synced yet
            if (it.serverId == 0L) {
                // At any case we can abort the SYNC_ITEM item request since the item will be deleted already
                val syncItem = syncDao.getByActionAndLogIdBlocking(it.id, Action.SYNC_ITEM, settings.owner).blockingGet()
                // Example: ids 1 and 2, where 1 is unsynced with a queued SYNC_ITEM; 1 is deleted
                // locally and only 2 goes into the delete request.
                if (syncItem != null) {
                    hardDelete.delete(it.id)
                    syncDao.delete(syncItem.item)
                    syncDao.deleteBy(it.id, Action.MARK_AS_SEEN)
                    null
                } else {
                    it
                }
            } else {
                it
            }
        }

        // Nothing is sent when every item was missing or was handled locally.
        if (items.isEmpty()) return

        // Pending MARK_AS_SEEN rows are dropped for every id passed in, including ones already
        // handled locally above.
        syncDao.deletePendingBy(logIds, Action.MARK_AS_SEEN)
        val sipUris = ArrayList<String>()
        val serverIds = ArrayList<Long>()
        val itemTypes = ArrayList<Int>()

        items.forEach {
             if (it.callType == CallType.CONFERENCE_HOSTED || it.callType == CallType.CONFERENCE) {
                sipUris.add("sip:conference@vccs")
             } else {
                 sipUris.add("sip:${it.accountUsername}@${it.accountDomain}")
            }

            serverIds.add(it.serverId)
            itemTypes.add(3)
        }
        val deviceHashes = emptyList<String>()

        // The last two arguments are read = false and delete = true, the same pair
        // createUpdateItemsRequest uses for deletes.
        val reqId = connection.send(UpdateItemsRequest(sipUris, itemTypes, deviceHashes, serverIds, false, true))
        val syncEntities = items.map {
            val syncEntity = SyncEntity(0,it.id, reqId, Action.DELETE_ITEM)
            syncEntity.tryCount = 1
            syncEntity
        }
        syncDao.put(syncEntities)
    }

    // Note we use logId vs serverId
    fun markAsSeen(logId: Long) {
        // A missing row is reported and ends the call; nothing is sent.
        val item = baseDao.getBlocking(logId, settings.owner) ?: return CrashInDebug.with(TAG, "MARK AS SEEN: No call log entity with id: $logId")

        // Not synced yet
        if (item.serverId == 0L && syncDao.getByActionAndLogIdBlocking(logId, Action.SYNC_ITEM, settings.owner).blockingGet() != null) {
            // While the item waits for its first sync, no separate seen update is queued.
            return
        }

        // A MARK_AS_SEEN row stores the returned request id so the single-update completion
        // handler can remove it.
        val syncEntity = SyncEntity(0,logId, 0, Action.MARK_AS_SEEN)
        syncEntity.requestId = connection.send(
                UpdateItemRequest(
                        item.serverId, true, false, getItemState(item), item.id.toString(), item.durationSeconds))
        syncEntity.tryCount++
        syncDao.put(syncEntity)
    }

    /**
     * Batch form of markAsSeen: missing ids and unsynced items with a pending SYNC_ITEM row are
     * left out, and the rest go in one read batch.
     */
    fun markAsSeen(logIds: List<Long>) {
        val items = logIds.mapNotNull {
            val item = baseDao.getBlocking(it, settings.owner)
            if (item == null) {
                CrashInDebug.with(TAG, "MARK AS SEEN: No call log entity with id: $it")
                null
            } else {
                item
            }
        }
        .mapNotNull {
            // Not synced yet
            if (it.serverId == 0L && syncDao.getByActionAndLogIdBlocking(it.id, Action.SYNC_ITEM, settings.owner).blockingGet() != null) {
                // Dropped for the same reason as in the single markAsSeen.
                null
            } else {
                it
            }
        }

        val sipUris = ArrayList<String>()
        val serverIds = ArrayList<Long>()
        val itemTypes = ArrayList<Int>()

        items.forEach {
            if (it.callType == CallType.CONFERENCE_HOSTED || it.callType == CallType.CONFERENCE) {
                sipUris.add("sip:conference@vccs")
            } else {
                sipUris.add("sip:${it.accountUsername}@${it.accountDomain}")
            }

            serverIds.add(it.serverId)
            itemTypes.add(3)
        }
        val deviceHashes = emptyList<String>()

        // read = true and delete = false, so the completion is handled by the read-items
        // subscriber, which deletes the rows by request id.
        val reqId = connection.send(UpdateItemsRequest(sipUris, itemTypes, deviceHashes, serverIds, true, false))
        val syncEntities = items.map {
            val syncEntity = SyncEntity(0,it.id, reqId, Action.MARK_AS_SEEN)
            syncEntity.tryCount = 1
            syncEntity
        }
        syncDao.put(syncEntities)
    }

    // Server ids of items deleted remotely, from single and batch notifications
    private fun deleteUpdates(syncConnection: RemoteSyncConnection<CallLogSyncHandler>): Observable<Long> {
        // Single notifications give one server id each; batch notifications are flattened into all
        // their server ids.
        return Observable.merge(listOf(
                syncConnection.handler.notificationUpdate
                        .filter { it.deleted }
                        .map { it.serverId },
                syncConnection.handler.notificationUpdates
                        .filter { it.deleted }
                        .flatMapIterable { it.serverIds }))
    }

    // Local entities of items marked as seen remotely
    private fun seenUpdates(syncConnection: RemoteSyncConnection<CallLogSyncHandler>, dao: CallLogBaseDao): Observable<CallLogEntity> {
        // A single notification counts as seen when unread is false, a batch when its read flag is
        // set; only server ids that have a local row come through, and only the first matching row
        // is used.
        return Observable.merge(listOf(
                syncConnection.handler.notificationUpdate
                        .filter { !it.unread }
                        .map { it.serverId },
                syncConnection.handler.notificationUpdates
                        .filter { it.read }
                        .flatMapIterable { it.serverIds }))
                .flatMapMaybe { dao.getByServerId(it, settings.owner) }
                .filter { it.isNotEmpty() }
                .map { it.first() }
    }

    // Remote items that have no local entity yet
    private fun newItemUpdates(syncConnection: RemoteSyncConnection<CallLogSyncHandler>, dao: CallLogBaseDao): Observable<CallLogEntity> {
        // An item passes only when the server id lookup returns an empty list, meaning no local
        // copy exists.
        return syncConnection.handler.notificationUpdate
                .filter { !it.deleted }
                .flatMapMaybe { update ->
                    dao.getByServerId(update.serverId, settings.owner).map { Pair(update, it) }
                }
                .filter { it.second.isEmpty() }
                .map { it.first }
    }

    // Remote items that already exist locally, mapped onto the local entity id
    private fun onMultipleClientsSyncedUpdate(syncConnection: RemoteSyncConnection<CallLogSyncHandler>, dao: CallLogBaseDao): Observable<CallLogEntity> {
        // The counterpart of newItemUpdates: it passes only when a local row exists, using the
        // first match.
        return syncConnection.handler.notificationUpdate
                .filter { !it.deleted }
                .flatMapMaybe { update ->
                    dao.getByServerId(update.serverId, settings.owner).map { Pair(update, it) }
                }
                .filter { it.second.isNotEmpty() }
                .map { Pair(it.first, it.second.first()) }
                .map { (update, local) ->
                    update.id = local.id
                    // The incoming entity now carries the local id, so a later update targets the
                    // existing row.
                    update
                }
    }

    // Item already existed on the server: drop the locally created copy and update the existing one
    private fun handlePreexistingItems(updates: Observable<CallLogItemUpdate>): Observable<Long> {
        // Example: a local row 10 is synced, and the server reports it preexists as server id 500,
        // which local row 7 already holds; row 10 is deleted and row 7 is updated from the server.
        return updates.filter { it.preexists }
                .flatMapMaybe { update ->
                    baseDao.getByServerId(update.serverId, settings.owner).map { Pair(update, it) }
                }
                .filter { it.second.isNotEmpty() }
                .doOnNext { (update, _) ->
                    Log.d(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Deleting locally created item.")
                    // This deletion runs as soon as any local row with that server id exists,
                    // before the id comparison below.
                    hardDelete.delete(update.clientId)
                }
                .map { Pair(it.first, it.second.first()) }
                .filter { (update, entity) -> entity.id != update.clientId }
                .map { (update, entity) ->
                    entity.callType = fromSdkCallType(update.state)
                    entity.durationSeconds = update.duration
                    baseDao.update(entity)
                    entity.serverId
                }
    }

    // Stores the server id of a newly synced local item
    private fun handleSyncItemUpdate(updates: Observable<CallLogItemUpdate>): Observable<CallLogEntity> {
        // Maybe.fromCallable completes empty when the lookup returns null, so an update whose
        // client row is gone emits nothing.
        return updates.filter { !it.deleted && !it.preexists }
                .flatMapMaybe { update ->
                    Maybe.fromCallable<CallLogEntity> { baseDao.getById(update.clientId) }
                            .map {
                                // Storing the server id marks the row as synced; remove and
                                // markAsSeen treat a server id of 0 as not yet synced.
                                it.serverId = update.serverId
                                baseDao.update(it)
                                it
                            }
                }
    }

    /**
     * The deletion runs inside map, so it happens only while some subscriber is attached; the
     * server id is passed on for logging.
     */
    private fun handleItemDeleted(updates: Observable<CallLogItemUpdate>): Observable<Long> {
        return updates.filter { it.deleted }
                .map {
                    hardDelete.deleteByServerId(it.serverId)
                    it.serverId
                }
    }

    // Fetched items that are not deleted and not yet stored locally
    private fun filterNewItems(events: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<CallLogEntity> {
        // Example: fetched server ids 5, 6 and 7, where 6 is deleted and 7 exists locally; only 5
        // is emitted for insertion.
        return events.flatMapIterable { it.items }
                .filter { !it.deleted }
                .flatMapMaybe { syncEnt ->
                    baseDao.getByServerId(syncEnt.serverId, settings.owner)
                            .filter { it.isEmpty() }
                            .map { syncEnt }

                }
    }

    // Fetched items that already exist locally, merged into the local entity
    private fun filterAndMergeRemoteUpdate(events: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<CallLogEntity> {
        // Only existing local rows that are not deleted locally are merged, so a pending local
        // delete is not overwritten.
        return events.flatMapIterable { it.items }
                .filter { !it.deleted }
                .flatMapMaybe { syncEnt ->
                    baseDao.getByServerId(syncEnt.serverId, settings.owner)
                            .filter { it.isNotEmpty() }
                            .filter { !it.first().deleted }
                            .map { Pair(syncEnt, it.first()) }
                }
                .map { (remote, local) ->
                    local.unread = remote.unread
                    // Only the unread flag is copied from the remote item; every other local field
                    // is kept.
                    local
                }
    }

    /**
     * Fetched items flagged deleted are removed locally by server id; the deletion happens in map,
     * as in handleItemDeleted.
     */
    private fun handleDeletedItems(events: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<Long> {
        return events.flatMapIterable { it.items }
                .filter { it.deleted }
                .map {
                    hardDelete.deleteByServerId(it.serverId)
                    it.serverId
                }
    }

    /**
     * Starts from 0, sets the call history type bits from the entity's call type, then adds the
     * feature utilization bits on top; both bit steps use the connection's helper.
     */
    private fun getItemState(entity: CallLogEntity): Int {
        return connection.historyBitsHelper.setCallFeatureUtilizationBitsHelper(
                utilizationStateFromCallType(entity),
                connection.historyBitsHelper.setCallHistoryTypeBitsHelper(toSdkCallType(entity.callType), 0)
        )
    }

    /**
     * The connection is disposed first, then the subscriptions are cleared, and the executor is
     * shut down last.
     */
    fun dispose() {
        Log.d(TAG, "Disposing call log remote storage inner module")
        connection.dispose()
        disposable.clear()
        // shutdown accepts no new tasks but lets tasks already queued finish.
        executor.shutdown()
    }
}
