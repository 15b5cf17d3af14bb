/*
 * Holds the settings returned for a systemSettings request, written as a status root element with
 * two required child elements.
 */
package com.lanvino.common.briaapi.handlers.system.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "status")
data class SystemSettingsResponse(
    @field:Element(name = "defaultCallType", required = true)
    @param:Element(name = "defaultCallType", required = true)
    var defaultCallType: CallType,
    @field:Element(name = "callRightAwayOnceNumberSelected", required = true)
    @param:Element(name = "callRightAwayOnceNumberSelected", required = true)
    var callRightAwayOnceNumberSelected: Boolean = true
) {

    /**
     * Assigned systemSettings in init, giving the type attribute that separates this reply from
     * the information reply.
     */
    @field:Attribute(name = "type")
    private var type: String? = null

    init {
        type = "systemSettings"
    }
}
