/*
 * Binds a status element to a devices wrapper that holds one SelectedDevice entry per device, and
 * gives it a type attribute.
 */
package com.lanvino.common.briaapi.handlers.audiodevices.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "status")
data class AudioDevicesResponse(
    @field:ElementList(name = "devices")
    @param:ElementList(name = "devices")
    var devices: List<SelectedDevice> = listOf(),
) {
    /**
     * Starts as audioDevices and is private with no setter here, so a response built in code
     * always writes type="audioDevices".
     */
    @field:Attribute(name = "type")
    private var type: String = "audioDevices"
}
