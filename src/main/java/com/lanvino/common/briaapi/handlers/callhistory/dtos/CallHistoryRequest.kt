/*
 * Models a status request with a count and an entryType taken from ShowHistory.Type, which is
 * either all or missed. The type element defaults to callHistory.
 */
package com.lanvino.common.briaapi.handlers.callhistory.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Both count and entryType are marked required, so reading XML that lacks either of them fails.
 */
@Root(name = "status")
data class CallHistoryRequest(
        @field:Element(name = "type", required = true)
        @param:Element(name = "type", required = true)
        private val type : String = "callHistory",

        @field:Element(name = "count", required = true)
        @param:Element(name = "count", required = true)
        var count : Int,

        @field:Element(name = "entryType", required = true)
        @param:Element(name = "entryType", required = true)
        var entryType: ShowHistory.Type
)
