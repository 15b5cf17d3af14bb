/*
 * Maps a dtmf XML element holding one tone, whose digit attribute names the key and whose text
 * body says whether the tone starts or stops.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "dtmf")
data class DtmfRequest(
        @field:Element(name = "tone", required = true) @param:Element(name = "tone", required = true)
        var tone: Tone
) {
    @Root(name = "tone")
    data class Tone(
            @field:Attribute(name = "digit", required = true) @param:Attribute(name = "digit", required = true)
            var digit: String,
            @field:Text @param:Text
            var control: ToneControl
    ) {
        /**
         * Written as the tone's text by constant name, so start and stop must match the XML
         * exactly.
         */
        enum class ToneControl { start, stop }
    }
}
