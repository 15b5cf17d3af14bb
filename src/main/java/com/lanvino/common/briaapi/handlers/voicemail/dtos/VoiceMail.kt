/*
 * One entry of the status reply: count is new messages, or -1 without an MWI subscription, and 0
 * in the placeholder entry.
 */
package com.lanvino.common.briaapi.handlers.voicemail.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "voiceMail")
data class VoiceMail(
    @field:Element(name = "accountId")
    @param:Element(name = "accountId")
    var accountId: Int,
    @field:Element(name = "accountName")
    @param:Element(name = "accountName")
    var accountName: String,
    @field:Element(name = "count")
    @param:Element(name = "count")
    var count: Int
)
