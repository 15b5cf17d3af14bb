/*
 * Describes one call history entry as a callHistory XML element for the Simple XML framework. Each
 * property is annotated on both its field and its constructor parameter, so the object can be
 * written out and also rebuilt through the constructor. Every element is required.
 */
package com.lanvino.common.briaapi.handlers.callhistory.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "callHistory")
data class CallHistory(
        @field:Element(name = "type", required = true)
        @param:Element(name = "type", required = true)
        var type: RecordType,

        @field:Element(name = "number", required = true)
        @param:Element(name = "number", required = true)
        var number : String,

        @field:Element(name = "displayName", required = true)
        @param:Element(name = "displayName", required = true)
        var displayName : String,

        @field:Element(name = "duration", required = true)
        @param:Element(name = "duration", required = true)
        var duration: Int,

        @field:Element(name = "timeInitiated", required = true)
        @param:Element(name = "timeInitiated", required = true)
        var timeInitiated: Long,

        @field:Element(name = "id", required = true)
        @param:Element(name = "id", required = true)
        var id: String
) {
    /**
     * The constant names are lowercase because Simple writes an enum by its name, so these names
     * become the literal text of the type element.
     */
    enum class RecordType {
        missed,
        received,
        dialed
    }
}
