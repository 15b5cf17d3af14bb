/*
 * Maps the checkVoiceMail XML body. The annotations on both field and parameter let Simple XML
 * fill the class through its constructor.
 */
package com.lanvino.common.briaapi.handlers.voicemail.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "checkVoiceMail")
data class CheckVoiceMailRequest(
    @field:Element(name = "accountId")
    @param:Element(name = "accountId")
    var accountId: Int,
    @field:Element(name = "suppressMainWindow")
    @param:Element(name = "suppressMainWindow")
    var suppressMainWindow: Boolean
)
