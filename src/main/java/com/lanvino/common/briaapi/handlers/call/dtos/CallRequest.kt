/*
 * Maps a dial XML element whose type attribute picks audio or video, with number and window flag
 * as required elements and display name and account as optional ones.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "dial")
data class CallRequest(
        @field:Attribute(name = "type") @param:Attribute(name = "type")
        var dialType: DialType,

        @field:Element(name = "number", required = true) @param:Element(name = "number", required = true)
        var number: String,

        @field:Element(name = "displayName", required = false) @param:Element(name = "displayName", required = false)
        var displayName: String?,

        @field:Element(name = "suppressMainWindow", required = true) @param:Element(name = "suppressMainWindow", required = true)
        var suppressMainWindow: Boolean,

        @field:Element(name = "accountId", required = false) @param:Element(name = "accountId", required = false)
        var accountId: String?
) {
    /**
     * Simple XML reads and writes enum constants by name, so these lowercase names are the exact
     * attribute text.
     */
    enum class DialType { audio, video}
}
