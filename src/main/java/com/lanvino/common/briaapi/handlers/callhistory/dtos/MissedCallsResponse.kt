/*
 * Carries a single required count inside a status element whose type attribute defaults to
 * missedCall.
 */
package com.lanvino.common.briaapi.handlers.callhistory.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "status")
data class MissedCallsResponse(
        @field:Element(name = "count", required = true)
        @param:Element(name = "count", required = true)
        var count: Int
){
    @field:Attribute(name = "type")
    private var type : String = "missedCall"
}
