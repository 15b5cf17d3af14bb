package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Root(name = "dtmf")
data class DtmfRequest(
        @Element(name = "tone", required = true)
        var tone: Tone
) {
    /**
     * The digit goes in an attribute, and start or stop is the element text.
     */
    @Root(name = "tone")
    data class Tone(
            @Attribute(name = "digit", required = true)
            var digit: String,
            @Text
            var control: ToneControl
    ) {
        enum class ToneControl { start, stop }
    }
}
