/*
 * Holds the four build details returned for a systemInformation request. Simple XML writes it as a
 * status root element with one required child element per property, plus a type attribute.
 */
package com.lanvino.common.briaapi.handlers.system.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "status")
data class SystemInformationResponse(
    @field:Element(name = "systemCompanyName", required = true)
    @param:Element(name = "systemCompanyName", required = true)
    var systemCompanyName: String = "",
    @field:Element(name = "systemProductName", required = true)
    @param:Element(name = "systemProductName", required = true)
    var systemProductName: String = "",
    @field:Element(name = "systemProductVersion", required = true)
    @param:Element(name = "systemProductVersion", required = true)
    var systemProductVersion: String = "",
    @field:Element(name = "systemProductBuild", required = true)
    @param:Element(name = "systemProductBuild", required = true)
    var systemProductBuild: String = ""
) {

    /**
     * Assigned only in init, so every instance, including one built from the empty-string
     * defaults, carries type systemInformation, which sets it apart from the settings reply that
     * shares the status root name.
     */
    @field:Attribute(name = "type")
    private var type: String? = null

    init {
        type = "systemInformation"
    }
}
