/*
 * Maps the startCallRecording XML message: the call to record, the file name to record to, and
 * whether a popup is suppressed, readable and writable by Simple XML.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "startCallRecording")
data class StartCallRecording(
    @param:Element(name = "callId")
    @field:Element(name = "callId")
    var id: CallId,
    @param:Element(name = "filename")
    @field:Element(name = "filename")
    var filename: String,
    @param:Element(name = "suppressPopup")
    @field:Element(name = "suppressPopup")
    var suppressPopup: Boolean
)
