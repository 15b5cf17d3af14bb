/*
 * Gives each handler the shared event handler and requires it to publish its routes.
 */
package com.lanvino.common.briaapi.handlers

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Route

abstract class HandlerBase(val eventHandler: EventHandler) : DisposableComponent {
    abstract val routes: List<Route>
}
