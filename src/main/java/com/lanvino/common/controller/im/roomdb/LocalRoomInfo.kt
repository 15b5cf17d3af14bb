/*
 * Plain in-memory description of a room, identified by the full JID of its Jid.
 */
package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem

data class LocalRoomInfo (
        val name: String,
        val accId: String,
        val jid: Jid,
        var description: String = "",
        var hasInfo: Boolean = false,
        var creationTime: Long) : IdentifiableDataItem {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore topic.
     */
    var topic: String = ""

    override fun getUniqueIdentifier(): String = jid.fullJid
}
