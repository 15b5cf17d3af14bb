/*
 * Maps the stopCallRecording XML message, which names only the call to stop by its callId element.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "stopCallRecording")
data class StopCallRecording(
    @param:Element(name = "callId")
    @field:Element(name = "callId")
    var id: CallId
)
