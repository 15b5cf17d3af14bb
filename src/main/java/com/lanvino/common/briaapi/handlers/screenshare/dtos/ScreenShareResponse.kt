/*
 * Serializes as <status type="screenShare"> around one required <session>; the type is a fixed
 * private field, not a constructor parameter.
 */
package com.lanvino.common.briaapi.handlers.screenshare.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "status")
data class ScreenShareResponse(@field:Element(name = "session", required = true) @param:Element(name = "session", required = true) var session: Session) {
    @field:Attribute(name = "type")
    private var type = "screenShare"
}
