/*
 * Maps the XML "status" element of type "audioProperties" with Simple XML. It holds three Status
 * flags and a list of volume entries keyed by device. The secondary constructor adds exactly one
 * speaker entry and one microphone entry. The accessors return the first entry that matches their
 * device, or null when a parsed document has no entry for it.
 */
package com.lanvino.common.briaapi.handlers.audiodevices.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "status")
class StatusAudioProperties() {

    /**
     * Fixed to "audioProperties" and never reassigned, so every serialized status carries this
     * attribute value.
     */
    @field:Attribute(name = "type")
    private var type = "audioProperties"

    @field:Element(name = "mute")
    var mute: Status = Status.enabled

    @field:Element(name = "speakerMute")
    var speakerMute: Status = Status.enabled

    @field:Element(name = "speaker")
    var speaker: Status = Status.enabled

    /**
     * inline = true writes each Volume directly as a "volume" child of "status", with no wrapping
     * list element.
     */
    @field:ElementList(entry = "volume", inline = true)
    private var volumes: MutableList<Volume> = arrayListOf()

    constructor(
            mute: Status,
            speakerMute: Status,
            speaker: Status,
            speakerVolume: Int,
            microphoneVolume: Int
    ) : this() {

        this.mute = mute
        this.speakerMute = speakerMute
        this.speaker = speaker

        volumes.add(Volume(Volume.Device.speaker, speakerVolume))
        volumes.add(Volume(Volume.Device.microphone, microphoneVolume))
    }

    fun speakerVolume(): Int? = volumes.find { it.type == Volume.Device.speaker }?.value

    fun microphoneVolume(): Int? = volumes.find { it.type == Volume.Device.microphone }?.value
}
