/*
 * The shape of requests a connection hands to its session; each send returns a Long.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync

interface SyncRequest {
    fun send(sync: SipRemoteSync): Long
}
