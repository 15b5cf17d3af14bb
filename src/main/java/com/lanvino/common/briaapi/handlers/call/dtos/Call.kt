/*
 * Maps a Simple XML "call" element to an immutable data class. It holds the call's id, its hold
 * and recording states, an optional recordingFile, timeInitiated, and the participants list
 * wrapped in "participants". The @param annotations mirror the @field ones, so the framework
 * builds instances through the constructor instead of setting fields afterwards.
 */
package com.lanvino.common.briaapi.handlers.call.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "call")
data class Call(
        @field:Element(name = "id", required = true) @param:Element(name = "id", required = true)
        val id: String,
        @field:Element(name = "holdStatus", required = true) @param:Element(name = "holdStatus", required = true)
        val holdStatus: HoldStatus,
        @field:Element(name = "recordingStatus", required = true) @param:Element(name = "recordingStatus", required = true)
        val recordingStatus: RecordingStatus,
        @field:Element(name = "recordingFile", required = false) @param:Element(name = "recordingFile", required = false)
        val recordingFile: String?,
        @field:Element(name = "timeInitiated", required = true) @param:Element(name = "timeInitiated", required = true)
        val timeInitiated: Long,
        @field:ElementList(entry = "participant", name = "participants", required = true)
        @param:ElementList(entry = "participant", name = "participants", required = true)
        val participants: ArrayList<Participant>) {

    /**
     * Simple XML reads enum element text by constant name, so the text must match one of these
     * names exactly, case included.
     */
    enum class HoldStatus {
        offHold,
        localHold,
        remoteHold
    }

    enum class RecordingStatus {
        notRecording,
        recordingInProgress
    }
}
