package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "dial")
data class CallRequest(
        @Attribute(name = "type")
        var dialType: DialType,

        @Element(name = "number", required = true)
        var number: String,

        @Element(name = "displayName", required = false)
        var displayName: String?,

        @Element(name = "suppressMainWindow", required = true)
        var suppressMainWindow: Boolean,

        @Element(name = "accountId", required = false)
        var accountId: String?
) {
    /**
     * Constant names are the type attribute text, so renaming one changes the XML read and
     * written.
     */
    enum class DialType { audio, video}
}
