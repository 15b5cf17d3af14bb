/*
 * Forwards each overridden remote sync callback to the wrapped SipRemoteSyncHandler, but runs the
 * call through the supplied Executor instead of on the thread that delivered the event. Each
 * override captures the sync and event objects in a lambda and returns once the executor accepts
 * it. The wrapped handler may therefore run later and on another thread, and the order between
 * events follows the executor's scheduling. Only the connection state callback also calls the base
 * SyncHandler, and it does so directly before scheduling.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.handler.SipRemoteSyncHandler
import com.rendator.sdk.pb.Remotesync
import java.util.concurrent.Executor

/**
 * A [SyncHandler] that wraps [SipRemoteSyncHandler] with [Executor.execute]
 */
class ThreadSyncHandler(private val handler: SipRemoteSyncHandler, private val executor: Executor) : SyncHandler() {
    override fun onSyncItemsComplete(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent) {
        // The handler sees the same sync and event objects, not values read at delivery time, so
        // any later change to them is visible when the lambda runs.
        executor.execute { handler.onSyncItemsComplete(sync, event) }
    }

    override fun onFetchConversationComplete(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent) {
        executor.execute { handler.onFetchConversationComplete(sync, event) }
    }

    override fun onConnectionState(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.ConnectionStateEvent) {
        // The base implementation runs synchronously on the calling thread, so its work is
        // finished before the wrapped handler's call is even queued.
        super.onConnectionState(sync, event)
        executor.execute { handler.onConnectionState(sync, event) }
    }

    override fun onSetAccounts(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.SetAccountsEvent) {
        executor.execute { handler.onSetAccounts(sync, event) }
    }

    override fun onUpdateItemsComplete(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.UpdateItemsCompleteEvent) {
        executor.execute { handler.onUpdateItemsComplete(sync, event) }
    }

    /**
     * Both arguments may be null here and are passed through unchanged.
     */
    override fun onNotificationUpdate(sync: SipRemoteSync?, event: Remotesync.RemoteSyncEvents.NotificationUpdateEvent?) {
        executor.execute { handler.onNotificationUpdate(sync, event) }
    }

    override fun onUpdateItemComplete(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent) {
        executor.execute { handler.onUpdateItemComplete(sync, event) }
    }

    override fun onMessageCount(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.MessageCountEvent) {
        executor.execute { handler.onMessageCount(sync, event) }
    }

    override fun onConversationUpdated(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.ConversationUpdatedEvent) {
        executor.execute { handler.onConversationUpdated(sync, event) }
    }

    override fun onError(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.OnErrorEvent) {
        executor.execute { handler.onError(sync, event) }
    }

    override fun onTimestampDelta(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.TimestampDeltaEvent) {
        executor.execute { handler.onTimestampDelta(sync, event) }
    }

    override fun onFetchRangeComplete(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent) {
        executor.execute { handler.onFetchRangeComplete(sync, event) }
    }

    override fun onItemsUpdated(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.ItemsUpdatedEvent) {
        executor.execute { handler.onItemsUpdated(sync, event) }
    }

}
