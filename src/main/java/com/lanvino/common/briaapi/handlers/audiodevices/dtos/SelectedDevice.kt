/*
 * Binds a device element with its name, id, type and an optional selected child. That child uses a
 * custom converter: true or false goes in the element text and roles go in one role attribute.
 */
package com.lanvino.common.briaapi.handlers.audiodevices.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import org.simpleframework.xml.convert.Convert
import org.simpleframework.xml.convert.Converter
import org.simpleframework.xml.stream.InputNode
import org.simpleframework.xml.stream.OutputNode

@Root(name = "device")
data class SelectedDevice(
    @field:Element(name = "name", required = true)
    @param:Element(name = "name", required = true)
    var name: String = "",

    @field:Element(name = "id", required = true)
    @param:Element(name = "id", required = true)
    var id: String = "",

    @field:Element(name = "type", required = true)
    @param:Element(name = "type", required = true)
    var type: DeviceType,


    @field:Convert(Selected.SelectedConverter::class)
    @field:Element(name = "selected", required = false)
    @param:Element(name = "selected", required = false)
    var selected: Selected?
) {
    /**
     * Holds whether the device is selected, and the roles it is selected for; a null roles value
     * means the attribute is absent.
     */
    data class Selected(
        val enabled: Boolean,
        val roles: List<Role>?,
    ) {
        companion object SelectedConverter : Converter<Selected> {
            /**
             * Writes true or false as text; roles [A, B] give role="A, B", because joinToString
             * uses ", " as its separator.
             */
            override fun write(node: OutputNode, value: Selected) {
                node.name = "selected"
                node.value = value.enabled.toString()
                if (value.roles != null) {
                    node.setAttribute("role", value.roles.joinToString { it.name })
                }
            }

            /**
             * Splits role on commas and strips all whitespace, so "A, B" reads back as [A, B]; an
             * unknown name makes Role.valueOf throw.
             */
            override fun read(node: InputNode): Selected {
                val attribute = node.getAttribute("role")
                val roles =
                    if (attribute != null) {
                        attribute.value
                            .split(',')
                            .map { it.replace(Regex("\\s"), "") }
                            .map { Role.valueOf(it) }
                    } else {
                        null
                    }


                // Only text equal to "true", in any letter case, gives true; other text or missing
                // text gives false.
                val enabled = node.value?.toBoolean() ?: false
                return Selected(enabled, roles)
            }
        }
    }
}
