/*
 * Holds a call identifier as the plain text content of a "callId" element.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "callId")
data class CallId (
        @field:Text @param:Text
        var callId: String
)
