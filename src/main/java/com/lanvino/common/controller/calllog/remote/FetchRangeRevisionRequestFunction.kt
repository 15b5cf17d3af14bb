/*
 * Builds a fetch-range revision request for a sync account, passing only the account's own value
 * and fixed constants for every other argument.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.SyncAccount

import io.reactivex.functions.Function

internal object FetchRangeRevisionRequestFunction : Function<SyncAccount, FetchRangeRevisionRequest> {
    override fun apply(it: SyncAccount): FetchRangeRevisionRequest {
        // Only the account varies between calls, so each account produces the same request shape
        // apart from that field.
        return FetchRangeRevisionRequest(
            0,
            0,
            mutableListOf(3),
            "",
            it.account,
            true,
            200,
            0,
            false
        )
    }
}
