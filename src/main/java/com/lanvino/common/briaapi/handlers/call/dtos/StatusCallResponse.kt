/*
 * Holds a status reply that lists calls as inline call elements under the root.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "status")
data class StatusCallResponse(
    @param:ElementList(entry = "call", inline = true)
    @field:ElementList(entry = "call", inline = true)
    var calls : List<Call>
) {
    /**
     * Not a constructor parameter, so every instance writes type="call" as a root attribute.
     */
    @field:Attribute(name = "type")
    private var type = "call"
}
