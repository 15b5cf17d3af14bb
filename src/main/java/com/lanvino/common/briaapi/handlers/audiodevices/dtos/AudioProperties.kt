/*
 * Binds the audioProperties element: three Status flags plus volume levels, which are stored as
 * typed volume entries rather than plain fields. The full constructor adds one speaker entry and
 * one microphone entry, and the two accessors read them back by device type.
 */
package com.lanvino.common.briaapi.handlers.audiodevices.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "audioProperties")
class AudioProperties {
    @field:Element(name = "mute")
    var mute: Status = Status.enabled

    @field:Element(name = "speakerMute")
    var speakerMute: Status = Status.enabled

    @field:Element(name = "speaker")
    var speaker: Status = Status.enabled

    /**
     * Each entry is a volume element directly under the root; parsed XML may hold entries for
     * either device, both or neither.
     */
    @field:ElementList(entry = "volume", inline = true)
    private var volumes: MutableList<Volume> = mutableListOf()

    /**
     * Leaves volumes empty, so both accessors return null until parsing adds entries.
     */
    constructor()
    constructor(
        mute: Status,
        speakerMute: Status,
        speaker: Status,
        speakerVolume: Int,
        microphoneVolume: Int,
    ) {
        this.mute = mute
        this.speakerMute = speakerMute
        this.speaker = speaker

        volumes.add(Volume(Volume.Device.speaker, speakerVolume))
        volumes.add(Volume(Volume.Device.microphone, microphoneVolume))
    }

    /**
     * Takes the first entry whose type matches, so duplicates after the first are ignored; null
     * when there is no match.
     */
    fun speakerVolume(): Int? = volumes.firstOrNull { it.type == Volume.Device.speaker }?.value
    fun microphoneVolume(): Int? = volumes.firstOrNull { it.type == Volume.Device.microphone }?.value
}
