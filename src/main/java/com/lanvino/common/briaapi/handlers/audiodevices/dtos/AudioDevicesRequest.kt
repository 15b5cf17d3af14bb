/*
 * Binds a root devices element to a list of SetDevice entries that sit directly under the root,
 * with no wrapper element.
 */
package com.lanvino.common.briaapi.handlers.audiodevices.dtos

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "devices")
data class AudioDevicesRequest(

    @field:ElementList(entry = "device", inline = true)
    @param:ElementList(entry = "device", inline = true)
    var devices: List<SetDevice> = listOf()
)
