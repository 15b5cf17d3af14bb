/*
 * Models a status request for a single call history entry chosen by id. The type element defaults
 * to callHistoryItem, so callers supply only the id.
 */
package com.lanvino.common.briaapi.handlers.callhistory.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name="status")
data class CallHistoryItemRequest (
        @field:Element(name = "type", required = true)
        @param:Element(name = "type", required = true)
        private val type: String="callHistoryItem",

        @field:Element(name = "id", required = true)
        @param:Element(name = "id", required = true)
        var id: String
)
