/*
 * Maps a call-options status document to and from XML with Simple XML: the root is status, and
 * four required child elements each hold a StateType, so a missing one makes reading fail.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "status")
data class CallOptionsResponse(
        @field:Element(name = "anonymous", required = true) @param:Element(name = "anonymous", required = true)
        var anonymous: StateType,
        @field:Element(name = "lettersToNumbers", required = true) @param:Element(name = "lettersToNumbers", required = true)
        var lettersToNumbers: StateType,
        @field:Element(name = "autoAnswer", required = true) @param:Element(name = "autoAnswer", required = true)
        var autoAnswer: StateType,
        @field:Element(name = "callWaiting", required = true) @param:Element(name = "callWaiting", required = true) var
        callWaiting: StateType

) {
    /**
     * Outside the constructor, so the data class equals and copy ignore it; it is written as a
     * fixed type attribute.
     */
    @field:Attribute(name = "type")
    private var type: String = "callOptions"
}
