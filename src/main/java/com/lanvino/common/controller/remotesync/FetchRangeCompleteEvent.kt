/*
 * Generic holder for a paged fetch result: request ID, offset, count and items.
 */
package com.lanvino.common.controller.remotesync

class FetchRangeCompleteEvent<T>(
        val requestId: Long,
        val requestOffset: Int,
        val requestCount: Int,
        val items: List<T>
)
