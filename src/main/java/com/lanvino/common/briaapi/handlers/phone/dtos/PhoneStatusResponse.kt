/*
 * Describes the XML body of a phone status reply: a "status" root with type="phone" and five child
 * elements, each marked required. Every constructor parameter has a default, so Kotlin also
 * generates a no-argument constructor, and the param annotations match constructor arguments to
 * their elements.
 */
package com.lanvino.common.briaapi.handlers.phone.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/*
<status type="phone">
  <state>ready</state>
  <call>allow</call>
  <maxLines>3</maxLines>
  <accountStatus>connected</accountStatus>
  <accountFailureCode>0</accountFailureCode>
</status>
 */

@Root(name = "status")
data class PhoneStatusResponse(
        @field:Element(name = "state", required = true)
        @param:Element(name = "state", required = true)
        var state: String = "",

        @field:Element(name = "call", required = true)
        @param:Element(name = "call", required = true)
        var call: String = "",

        @field:Element(name = "maxLines", required = true)
        @param:Element(name = "maxLines", required = true)
        var maxLines: Int = 0,

        @field:Element(name = "accountStatus", required = true)
        @param:Element(name = "accountStatus", required = true)
        var accountStatus: String = "",

        @field:Element(name = "accountFailureCode", required = true)
        @param:Element(name = "accountFailureCode", required = true)
        var accountFailureCode: Int = 0
) {
        /**
         * This field is kept out of the constructor and is private, so code that builds a response
         * cannot change it from "phone".
         */
        @field:Attribute(name = "type")
        private var type: String = "phone"
}
