package com.lanvino.common.briaapi

import com.lanvino.common.briaapi.core.ApiEvent

/**
 * Receives each ApiEvent passed to it, one call per event.
 */
interface EventHandler {

    fun onNewEvent(event: ApiEvent)

}
