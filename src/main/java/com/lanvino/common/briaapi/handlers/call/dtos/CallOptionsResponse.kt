package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Root element is "status"; a fixed type attribute marks which status payload this is.
 */
@Root(name = "status")
data class CallOptionsResponse(
        @Element(name = "anonymous", required = true)
        var anonymous: StateType,
        @Element(name = "lettersToNumbers", required = true)
        var lettersToNumbers: StateType,
        @Element(name = "autoAnswer", required = true)
        var autoAnswer: StateType,
        @Element(name = "callWaiting", required = true) var
        callWaiting: StateType

) {
    /**
     * Private with a fixed value, so every instance serializes type="callOptions".
     */
    @Attribute(name = "type")
    private var type: String = "callOptions"
}
