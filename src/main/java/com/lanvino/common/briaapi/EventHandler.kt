package com.lanvino.common.briaapi

import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.handlers.Event

/**
 * Receives each ApiEvent passed to it, one call per event.
 */
interface EventHandler {

    fun onNewEvent(event: ApiEvent)

    /** Tells the clients that the status of this type changed; they fetch it from /status. */
    fun sendEvent(type: String) =
        onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event(type))))

}
