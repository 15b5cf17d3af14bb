/*
 * Wraps a required callId element in an endCall XML root to name the call to end.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "endCall")
class EndCallRequest(
        @field:Element(name = "callId", required = true) @param:Element(name = "callId", required = true)
        var callId: CallId
)
