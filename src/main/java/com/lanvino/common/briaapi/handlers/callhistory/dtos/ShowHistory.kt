/*
 * Models a filter element that chooses between all entries and missed ones. Its text element is
 * optional and is null when absent.
 */
package com.lanvino.common.briaapi.handlers.callhistory.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "filter")
data class ShowHistory(

        @field:Element(name = "type", required = true)
        @param:Element(name = "type", required = true)
        var type: Type,

        @field:Element(name = "text", required = false)
        @param:Element(name = "text", required = false)
        var text: String?

) {
    /**
     * These names appear verbatim in the XML, and CallHistoryRequest reuses this enum for its
     * entryType element.
     */
    enum class Type { all, missed}
}
