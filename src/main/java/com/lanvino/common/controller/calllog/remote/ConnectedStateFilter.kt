/*
 * Lets a connection state update through only when its current state is Connected; updates
 * carrying any other state are dropped from the stream.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ConnectionStateUpdate
import com.lanvino.common.controller.remotesync.ERemoteSyncState

import io.reactivex.functions.Predicate

internal object ConnectedStateFilter : Predicate<ConnectionStateUpdate> {
    override fun test(it: ConnectionStateUpdate) = it.currentState == ERemoteSyncState.Connected
}
