/*
 * Maps one participant XML element with required number, display name and state children, so a
 * missing child makes reading fail instead of giving null.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "participant")
data class Participant(
        @field:Element(name = "number", required = true) @param:Element(name = "number", required = true)
        var number: String,
        @field:Element(name = "displayName", required = true) @param:Element(name = "displayName", required = true)
        var displayName: String,
        @field:Element(name = "state", required = true) @param:Element(name = "state", required = true)
        var state: State
) {
    /**
     * Read from the state text by constant name, so text other than these five lowercase values
     * cannot be parsed.
     */
    enum class State { connected, connecting, ringing, failed, ended}
}
