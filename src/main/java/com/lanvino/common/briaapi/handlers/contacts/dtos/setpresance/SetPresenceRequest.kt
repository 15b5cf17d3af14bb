/*
 * Maps a "presence" XML element for Simple XML, carrying a presence status and its text, both
 * required.
 */
package com.lanvino.common.briaapi.handlers.contacts.dtos.setpresance

import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceStatus
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * The parameter and field annotations must share a name so Simple XML can pair them when it builds
 * the object through its constructor.
 */
@Root(name = "presence")
data class SetPresenceRequest(
        @param:Element(name = "presenceStatus", required = true)
        @field:Element(name = "presenceStatus", required = true)
        var presenceStatus: PresenceStatus,
        @param:Element(name = "presenceText", required = true)
        @field:Element(name = "presenceText", required = true)
        var presenceText: String
)
