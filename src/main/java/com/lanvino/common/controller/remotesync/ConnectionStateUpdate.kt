/*
 * Converts an SDK connection-state event into ERemoteSyncState values for the previous and current
 * state.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

class ConnectionStateUpdate(skdEvent: Remotesync.RemoteSyncEvents.ConnectionStateEvent) {

    val previousState: ERemoteSyncState = parseSdkState(skdEvent.previousState)
    val currentState: ERemoteSyncState = parseSdkState(skdEvent.currentState)

    private fun parseSdkState(state: Int): ERemoteSyncState {

        // Codes 0 to 3 map to Disconnected, Connecting, Connected and Failed. Any other code
        // becomes None rather than throwing.
        return when(state) {
            0 -> ERemoteSyncState.Disconnected
            1 -> ERemoteSyncState.Connecting
            2 -> ERemoteSyncState.Connected
            3 -> ERemoteSyncState.Failed
            else -> ERemoteSyncState.None
        }
    }
}
