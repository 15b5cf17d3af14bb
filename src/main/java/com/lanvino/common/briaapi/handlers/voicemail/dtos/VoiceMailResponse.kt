/*
 * Root of the voicemail status reply. The inline list places each voiceMail entry directly under
 * status, with no wrapper element.
 */
package com.lanvino.common.briaapi.handlers.voicemail.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "status")
data class VoiceMailResponse(
    @field:ElementList(name = "voiceMail", inline = true)
    @param:ElementList(name = "voiceMail", inline = true)
    var voiceMail: List<VoiceMail>
)  {
    /**
     * Written as a constant type attribute on every reply.
     */
    @field:Attribute(name = "type")
    private var type: String = "voiceMail"
}
