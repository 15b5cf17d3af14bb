/*
 * Copies an SDK error event's request ID, error code and message into plain fields.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

class ErrorEvent(sdkEvent: Remotesync.RemoteSyncEvents.OnErrorEvent) {

    val requestId = sdkEvent.requestID
    val code = sdkEvent.errorCode
    val message = sdkEvent.errorMessage
}
