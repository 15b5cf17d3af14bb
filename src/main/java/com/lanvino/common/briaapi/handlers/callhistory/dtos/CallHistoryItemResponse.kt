/*
 * Wraps one optional call history entry in a status element. When item is null the callHistory
 * element is left out, and the type attribute defaults to callHistory.
 */
package com.lanvino.common.briaapi.handlers.callhistory.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "status")
data class CallHistoryItemResponse(
        @field:Element(name = "callHistory", required = false)
        @param:Element(name = "callHistory", required = false)
        var item: CallHistory?
){
        @field:Attribute(name = "type")
        private var type : String = "callHistory"
}
