/*
 * Callback interface that receives raw SDK connection-state events.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

interface ConnectionStateWatcher {

    fun connectionStateUpdate(event: Remotesync.RemoteSyncEvents.ConnectionStateEvent)
}
