/*
 * One volume level: the type attribute names the device, and the element text holds the integer
 * value.
 */
package com.lanvino.common.briaapi.handlers.audiodevices.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Text

data class Volume(
        @field:Attribute(name = "type") @param:Attribute(name = "type")
        var type: Device,
        @field:Text @param:Text
        var value: Int
) {
    enum class Device {
        speaker,
        microphone
    }
}
