/*
 * Reads an <invitees> root whose <invitee> children sit directly under it, because inline = true
 * leaves out a wrapper element.
 */
package com.lanvino.common.briaapi.handlers.screenshare.dtos

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "invitees")
data class StartScreenShareRequest (
    @field:ElementList(entry = "invitee", inline = true, required = true) @param:ElementList(entry = "invitee", inline = true, required = true)
    var invites: List<Invitee>
)
