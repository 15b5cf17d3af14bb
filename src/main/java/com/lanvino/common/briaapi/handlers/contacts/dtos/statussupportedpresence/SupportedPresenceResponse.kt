/*
 * Simple XML mapping for a supportedPresence status reply that lists the presence statuses on
 * offer.
 */
package com.lanvino.common.briaapi.handlers.contacts.dtos.statussupportedpresence

import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceStatus
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * With inline set, each status is written as a direct presenceStatus child of status, with no
 * wrapping list element.
 */
@Root(name = "status")
data class SupportedPresenceResponse (
    @field:ElementList(entry = "presenceStatus", inline = true, required = true)
    @param:ElementList(entry = "presenceStatus", inline = true, required = true)
    val availableStatuses: List<PresenceStatus>) {

    /**
     * This default tells this reply apart from PresenceResponse, which uses the same root name.
     */
    @field:Attribute(name = "type")
    var type: String = "supportedPresence"
}
