/*
 * Serves screen-share state over the API through two routes, one reporting status and one for
 * starting a share, and turns the collaboration controller's start, update and stop callbacks into
 * a generic statusChange event. The status route reads the controller's active flag and URL when
 * it is called and wraps them in a Session inside a ScreenShareResponse. Each response echoes the
 * request's transaction ID.
 */
package com.lanvino.common.briaapi.handlers.screenshare

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.Event
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.screenshare.dtos.ScreenShareResponse
import com.lanvino.common.briaapi.handlers.screenshare.dtos.Session
import com.lanvino.common.briaapi.handlers.screenshare.dtos.StateType
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter

class ScreenShareHandler(eventHandler: EventHandler, val collab: CollaborationController) : HandlerBase(eventHandler) {
    /**
     * Each Route pairs a path with the method that builds its Response.
     */
    override val routes: List<Route> = mutableListOf(
        Route("/status/screenShare") { screenShareStatus(it) },
        Route("/startScreenShare") { startScreenShare(it) }
    )

    /**
     * All three callbacks send the same POST /statusChange event tagged screenShare and drop the
     * start URL, so clients get the current URL and state from the status route.
     */
    private val mCollabListener = object : CollabObserverAdapter() {
        override fun onScreenshareStarted(url: String) {
            eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"),
                ApiEvent.Body(Event("screenShare"))))
        }

        override fun onScreenshareUpdate() {
            eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"),
                ApiEvent.Body(Event("screenShare"))))
        }

        override fun onScreenshareStopped() {
            eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"),
                ApiEvent.Body(Event("screenShare"))))
        }
    }

    init {
        // The listener is held in a field, so it stays reachable for as long as this handler does.
        collab.observable.attachWeakObserver(mCollabListener)
    }

    /**
     * Always answers 400 with no body and does not read the request content.
     */
    private fun startScreenShare(request: Request): Response {
        return Response(
            Header(statusCode = Header.StatusCode.BAD_REQUEST_400, transactionId = request.header.transactionId),
            null
        ) //Not implemented
    }

    private fun screenShareStatus(request: Request): Response {
        val status = getStateType(collab.isScreenshareActive)
        // A null or empty URL becomes "", so the required joinUrl element is never null.
        val session = Session(if (collab.screenshareUrl.isNullOrEmpty()) "" else collab.screenshareUrl!!, status)
        val response = ScreenShareResponse(session)

        return Response(
            Header(statusCode = Header.StatusCode.OK_200, transactionId = request.header.transactionId),
            Response.Body(response)
        )
    }

    private fun getStateType(active: Boolean): StateType = if (active) StateType.active else StateType.inactive
}
