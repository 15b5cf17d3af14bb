/*
 * An <invitee> holds exactly one required <address>, and it is the entry type of
 * StartScreenShareRequest.
 */
package com.lanvino.common.briaapi.handlers.screenshare.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "invitee")
data class Invitee(
    @field:Element(name = "address", required = true) @param:Element(name = "address", required = true)
    var address: Address
)
