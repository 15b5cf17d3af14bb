/*
 * Lists call history entries inside a status element whose type attribute defaults to callHistory.
 */
package com.lanvino.common.briaapi.handlers.callhistory.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Because inline is true, each entry is written as a callHistory element directly under status,
 * with no wrapping list element.
 */
@Root(name = "status")
data class CallHistoryResponse(
        @field:ElementList(entry = "callHistory", inline = true, required = true)
        @param:ElementList(entry = "callHistory", inline = true, required = true)
        var items: MutableList<CallHistory>
){
    @field:Attribute(name = "type")
    private var type : String = "callHistory"
}
