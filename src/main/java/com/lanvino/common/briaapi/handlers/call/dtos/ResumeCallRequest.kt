/*
 * Wraps a required callId element in a resumeCall XML root to name the call to resume.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "resumeCall")
class ResumeCallRequest(
        @field:Element(name = "callId", required = true) @param:Element(name = "callId", required = true)
        var callId: CallId
)
