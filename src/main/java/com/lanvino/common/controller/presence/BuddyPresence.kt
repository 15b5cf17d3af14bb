package com.lanvino.common.controller.presence

import android.content.Context
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import java.io.Serializable

/**
 * A remote party's presence: its status and the note it published (may be empty).
 */
open class BuddyPresence(val status: EPresenceStatus, val note: String?) : Serializable {

    /** The published note, or the status label when the note is blank. */
    fun getPresenceNote(context: Context): String =
        if (note.isNullOrBlank()) status.getString(context) else note

    override fun equals(other: Any?): Boolean =
        other is BuddyPresence && other.status == status && other.note == note

    override fun hashCode(): Int = status.hashCode() * 31 + (note?.hashCode() ?: 0)

    override fun toString(): String = "BuddyPresence($status, $note)"
}
