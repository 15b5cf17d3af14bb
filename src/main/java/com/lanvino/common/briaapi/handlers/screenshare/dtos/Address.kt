/*
 * Maps an <address> XML element: the required type attribute holds an AddressType name, and the
 * element text holds the address itself.
 */
package com.lanvino.common.briaapi.handlers.screenshare.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "address")
data class Address(
    @field:Attribute(name = "type", required = true) @param:Attribute(name = "type", required = true)
    var type: AddressType,

    @field:Text(required = true) @param:Text(required = true)
    var value: String) {
    enum class AddressType {
        simple, xmpp
    }
}
