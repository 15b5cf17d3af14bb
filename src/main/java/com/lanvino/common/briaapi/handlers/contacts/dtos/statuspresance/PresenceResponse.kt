/*
 * Simple XML mapping for a presence reply. It writes a status element with a required
 * presenceStatus, a required presenceText and a type attribute.
 */
package com.lanvino.common.briaapi.handlers.contacts.dtos.statuspresance

import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceStatus
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "status")
data class PresenceResponse(@field:Element(name = "presenceStatus", required = true)
                            @param:Element(name = "presenceStatus", required = true)
        var presenceStatus: PresenceStatus,
                            @field:Element(name = "presenceText", required = true)
                            @param:Element(name = "presenceText", required = true)
        var presenceText: String)
{
    /**
     * This is fixed at "presence" and declared in the class body, so it stays out of the data
     * class's equals, hashCode and copy.
     */
    @field:Attribute(name = "type")
    private var type: String = "presence"
}
