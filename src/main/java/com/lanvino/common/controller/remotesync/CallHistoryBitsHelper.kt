/*
 * Wraps four SipRemoteSync helpers for call-history type bits and call-feature-utilization bits.
 * Each passes its arguments straight through and returns the SDK result unchanged, adding no state
 * or checks.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync

class CallHistoryBitsHelper(
    private val sync: SipRemoteSync
) {
    fun setCallHistoryTypeBitsHelper(sdkCallType: Int, state: Int): Int {
        return sync.SetCallHistoryTypeBitsHelper(sdkCallType, state)
    }

    fun getCallHistoryTypeHelper(state: Int): Int {
        return sync.GetCallHistoryTypeHelper(state)
    }

    fun setCallFeatureUtilizationBitsHelper(sdkCallType: Int, state: Int): Int {
        return sync.SetCallFeatureUtilizationBitsHelper(sdkCallType, state)
    }

    fun hasCallFeatureUtilizationHelper(sdkCallType: Int, state: Int): Boolean {
        return sync.HasCallFeatureUtilizationHelper(sdkCallType, state)
    }
}
