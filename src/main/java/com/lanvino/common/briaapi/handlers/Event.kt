/*
 * Maps an XML event element to a data class whose type attribute must be present.
 */
package com.lanvino.common.briaapi.handlers

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "event")
data class Event(
    @field:Attribute(name = "type", required = true)
    @param:Attribute(name = "type", required = true)
    var type: String,
)
