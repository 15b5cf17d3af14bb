/*
 * Wraps a required callId element in a holdCall XML root to name the call to hold.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "holdCall")
class HoldCallRequest(
        @field:Element(name = "callId", required = true) @param:Element(name = "callId", required = true)
        var callId: CallId
)
