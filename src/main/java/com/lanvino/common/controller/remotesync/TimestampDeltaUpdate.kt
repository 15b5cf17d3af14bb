package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

/**
 * Holds the timestamp delta reported by a [Remotesync.RemoteSyncEvents.TimestampDeltaEvent].
 */
class TimestampDeltaUpdate (sdkEvent: Remotesync.RemoteSyncEvents.TimestampDeltaEvent) {
    /**
     * Read once at construction, so the SDK event need not be kept.
     */
    val delta = sdkEvent.timestampDelta
}
