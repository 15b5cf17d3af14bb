/*
 * Binds a device element that names the device to set by name, id and type, with an optional role
 * child.
 */
package com.lanvino.common.briaapi.handlers.audiodevices.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Unlike SelectedDevice, role here is a single child element, not an attribute list, and it may be
 * left out.
 */
@Root(name = "device")
data class SetDevice(
    @field:Element(name = "name", required = true)
    @param:Element(name = "name", required = true)
    var name: String = "",

    @field:Element(name = "id", required = true)
    @param:Element(name = "id", required = true)
    var id: String = "",

    @field:Element(name = "type", required = true)
    @param:Element(name = "type", required = true)
    var type: DeviceType,

    @field:Element(name = "role", required = false)
    @param:Element(name = "role", required = false)
    var role: Role? = null,
)
