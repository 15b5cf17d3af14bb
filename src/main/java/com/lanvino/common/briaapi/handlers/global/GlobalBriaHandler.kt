/*
 * Route provider for global routes that registers none, so it answers no request path.
 */
package com.lanvino.common.briaapi.handlers.global

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase

/**
 *  Handler to provide any common global routes
 */
class GlobalBriaHandler(eventHandler: EventHandler): HandlerBase(eventHandler) {

    /**
     * The getter builds a new empty list on each read.
     */
    override val routes: List<Route> get() {
        return listOf()
    }

}
