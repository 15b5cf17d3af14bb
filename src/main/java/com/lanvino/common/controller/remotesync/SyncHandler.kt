/*
 * Base for SDK sync callbacks that forwards connection-state events to at most one attached
 * watcher, which a connection attaches when created and detaches during disposal.
 */
package com.lanvino.common.controller.remotesync

import androidx.annotation.CallSuper
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.handler.SipRemoteSyncHandler
import com.rendator.sdk.pb.Remotesync

abstract class SyncHandler : SipRemoteSyncHandler {

    private var watcher: ConnectionStateWatcher? = null

    fun attach(watcher: ConnectionStateWatcher) {
        this.watcher = watcher
    }

    fun detach() {
        watcher = null
    }

    /**
     * Overrides must call super; otherwise the watcher never sees state changes.
     */
    @CallSuper
    override fun onConnectionState(sync: SipRemoteSync, event: Remotesync.RemoteSyncEvents.ConnectionStateEvent) {
        watcher?.connectionStateUpdate(event)
    }
}
