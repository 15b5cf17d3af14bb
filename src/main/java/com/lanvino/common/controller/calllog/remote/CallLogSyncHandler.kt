/*
 * Turns the remote-sync SDK's call-log callbacks into RxJava streams that other code subscribes
 * to. Most overrides wrap the incoming protobuf event, or each item in it, in an app-level type
 * and push it into a private PublishSubject. Each subject is exposed only as a read-only
 * Observable that delivers on the scheduler given to the constructor. The one piece of shared
 * state is timestampDelta, which onTimestampDelta writes and the notification and fetch-range
 * handlers read. Because these are PublishSubjects, an event emitted before a subscriber attaches
 * is not replayed to it.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.remotesync.ConnectionStateUpdate
import com.lanvino.common.controller.remotesync.ErrorEvent
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import com.lanvino.common.controller.remotesync.ItemsUpdatedEvent
import com.lanvino.common.controller.remotesync.SetAccountsEvent
import com.lanvino.common.controller.remotesync.SyncHandler
import com.lanvino.common.controller.remotesync.TimestampDeltaUpdate
import com.lanvino.common.controller.remotesync.UpdateItemsCompeteEvent
import com.lanvino.common.controller.settings.core.Settings
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Class converting SyncHandler callbacks into observables
 */
class CallLogSyncHandler constructor(
    private val settings: Settings,
    private val deviceHash: String, scheduler: Scheduler
) : SyncHandler() {

    /**
     * toSerialized lets onNext be called from more than one thread at once while keeping Rx's rule
     * that emissions reach subscribers one at a time.
     */
    private val syncSubject: Subject<CallLogItemUpdate> = PublishSubject.create<CallLogItemUpdate>().toSerialized()
    private val updateItemSubject: Subject<CallLogItemUpdate> = PublishSubject.create<CallLogItemUpdate>().toSerialized()
    private val updateItemsSubject: PublishSubject<UpdateItemsCompeteEvent> = PublishSubject.create()
    private val setAccountSubject: Subject<SetAccountsEvent> = PublishSubject.create<SetAccountsEvent>().toSerialized()
    private val errorSubject: Subject<ErrorEvent> = PublishSubject.create<ErrorEvent>().toSerialized()
    private val fetchRangeSubject: Subject<FetchRangeCompleteEvent<CallLogEntity>> =
        PublishSubject.create<FetchRangeCompleteEvent<CallLogEntity>>().toSerialized()
    private val connectionSubject: Subject<ConnectionStateUpdate> = PublishSubject.create<ConnectionStateUpdate>().toSerialized()

    private val timestampDeltaSubject: PublishSubject<TimestampDeltaUpdate> = PublishSubject.create()

    private val notifUpdateSubject: PublishSubject<CallLogEntity> = PublishSubject.create()
    private val notifUpdatesSubject: PublishSubject<ItemsUpdatedEvent> = PublishSubject.create()

    // last delta reported by onTimestampDelta
    var timestampDelta = 0L
        /**
         * Starts at 0 until the first onTimestampDelta arrives, and only this class can change it.
         */
        private set

    /**
     * observeOn runs subscribers on the given scheduler rather than on the thread that invoked the
     * callback. hide() keeps callers from casting back to the Subject and emitting into it
     * themselves.
     */
    val syncItemCompleted: Observable<CallLogItemUpdate> = syncSubject.observeOn(scheduler).hide()
    val updateItemCompleted: Observable<CallLogItemUpdate> = updateItemSubject.observeOn(scheduler).hide()
    val updateItemsCompleted: Observable<UpdateItemsCompeteEvent> = updateItemsSubject.observeOn(scheduler).hide()
    val accountsSet: Observable<SetAccountsEvent> = setAccountSubject.observeOn(scheduler).hide()
    val fetchRangeCompleted: Observable<FetchRangeCompleteEvent<CallLogEntity>> =
        fetchRangeSubject.observeOn(scheduler).hide()
    val error: Observable<ErrorEvent> = errorSubject.observeOn(scheduler).hide()
    val notificationUpdate: Observable<CallLogEntity> = notifUpdateSubject.observeOn(scheduler).hide()
    val connection: Observable<ConnectionStateUpdate> = connectionSubject.observeOn(scheduler).hide()
    val notificationUpdates: Observable<ItemsUpdatedEvent> = notifUpdatesSubject.observeOn(scheduler).hide()
    val timestampDeltaUpdate: Observable<TimestampDeltaUpdate> = timestampDeltaSubject.observeOn(scheduler).hide()

    /**
     * Fans one SDK event out into one emission per item, and every emission carries the event's
     * revision and request ID. An event with an empty item list emits nothing.
     */
    override fun onSyncItemsComplete(
        sync: SipRemoteSync,
        event: RemoteSyncEvents.SyncItemsCompleteEvent
    ) {
        event.itemsList.map { type ->
            CallLogItemUpdate(
                sync = sync,
                sdkItem = type,
                revision = event.revision,
                requestId = event.requestID
            )
        }.forEach {
            syncSubject.onNext(it)
        }
    }

    override fun onConnectionState(sync: SipRemoteSync, event: RemoteSyncEvents.ConnectionStateEvent) {
        // The base handler runs first, so whatever SyncHandler does with the connection state is
        // done before subscribers hear about it.
        super.onConnectionState(sync, event)
        connectionSubject.onNext(ConnectionStateUpdate(event))
    }

    override fun onSetAccounts(sync: SipRemoteSync, event: RemoteSyncEvents.SetAccountsEvent) {
        setAccountSubject.onNext(SetAccountsEvent(event))
    }

    override fun onUpdateItemsComplete(
        sync: SipRemoteSync,
        event: RemoteSyncEvents.UpdateItemsCompleteEvent
    ) {
        updateItemsSubject.onNext(UpdateItemsCompeteEvent(event))
    }

    override fun onNotificationUpdate(
        sync: SipRemoteSync,
        event: RemoteSyncEvents.NotificationUpdateEvent
    ) {
        event.itemsList
            .map { item ->
                // the adjusted timestamp is computed but the item is passed on unchanged
                item.clientTimestamp + timestampDelta
                item
            }
            .map { it.toCallLogEntity(sync = sync, settings = settings, deviceHash = deviceHash, revision = event.revision) }
            .forEach { notifUpdateSubject.onNext(it) }
    }

    override fun onUpdateItemComplete(
        sync: SipRemoteSync,
        event: RemoteSyncEvents.UpdateItemCompleteEvent
    ) {
        // Unlike onSyncItemsComplete, this emits exactly one update, built from the event's single
        // delta.
        updateItemSubject.onNext(
            CallLogItemUpdate(
                sync = sync,
                sdkItem = event.delta,
                revision = event.revision,
                requestId = event.requestID
            )
        )
    }

    override fun onError(sync: SipRemoteSync, event: RemoteSyncEvents.OnErrorEvent) {
        errorSubject.onNext(ErrorEvent(event))
    }

    override fun onTimestampDelta(
        sync: SipRemoteSync,
        event: RemoteSyncEvents.TimestampDeltaEvent
    ) {
        // The field is set before the event is emitted, so a subscriber that reacts by reading
        // timestampDelta sees the new value.
        timestampDelta = event.timestampDelta
        timestampDeltaSubject.onNext(TimestampDeltaUpdate(event))
    }

    override fun onFetchRangeComplete(
        sync: SipRemoteSync,
        event: RemoteSyncEvents.FetchRangeCompleteEvent
    ) {

        val items = event.itemsList
            .map { item ->
                // the adjusted timestamp is computed but the item is passed on unchanged
                item.clientTimestamp + timestampDelta
                item
            }
            .map { it.toCallLogEntity(sync = sync, settings = settings, deviceHash = deviceHash, revision = 0L) }

        // The whole page goes out as one event carrying the request's ID, offset and count, so
        // subscribers can match it to their request. For example, a fetch with offset 20 and count
        // 10 comes back as a single emission holding at most those items.
        fetchRangeSubject.onNext(
            FetchRangeCompleteEvent(
                requestId = event.requestID,
                requestOffset = event.requestOffset,
                requestCount = event.requestCount,
                items = items
            )
        )
    }

    override fun onItemsUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ItemsUpdatedEvent) {
        // This passes on only the wrapped event, with no per-item conversion like the one in
        // onNotificationUpdate.
        notifUpdatesSubject.onNext(ItemsUpdatedEvent(event))
    }

    /**
     * This and the two overrides below are no-ops, so conversation and message-count events
     * produce no emissions from this handler.
     */
    override fun onConversationUpdated(
        sync: SipRemoteSync,
        event: RemoteSyncEvents.ConversationUpdatedEvent
    ) {
        // Not handled here
    }

    override fun onFetchConversationComplete(
        sync: SipRemoteSync,
        event: RemoteSyncEvents.FetchConversationsCompleteEvent
    ) {
        // Not handled here
    }

    override fun onMessageCount(sync: SipRemoteSync, event: RemoteSyncEvents.MessageCountEvent) {
        // Not handled here
    }
}
