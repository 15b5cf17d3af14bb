/*
 * Maps the transferCall XML message: which call to move, as a callId element, and its target as
 * plain text.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "transferCall")
data class TransferCallRequest (
        @param:Element(name = "callId")
        @field:Element(name = "callId")
        var callId : CallId,
        @param:Element(name = "target")
        @field:Element(name = "target")
        var target : String
)
