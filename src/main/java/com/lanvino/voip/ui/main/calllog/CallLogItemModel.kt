/*
 * Base model for call log list rows. Each row exposes its id as the unique identifier, reports an
 * itemType from the TYPE_ITEM constants, and gives a creation timestamp.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem

abstract class CallLogItemModel : IdentifiableDataItem {

    /**
     * Never set in this class, so isGroup() returns false unless a subclass overrides it.
     */
    private var isGroup = false
    /**
     * Always empty here. Subclasses supply a real ID by overriding id, which uniqueIdentifier
     * follows.
     */
    open val id: String = ""

    abstract val itemType: Int

    abstract fun createdAt(): Long

    override fun getUniqueIdentifier(): String = id

    open fun isGroup(): Boolean {
        return isGroup
    }

    companion object {

        const val TYPE_ITEM_GROUP = 0
        const val TYPE_ITEM_CONTENT = 1
        const val TYPE_ITEM_CONTENT_RECORD = 2

        /**
         * Reserved contactId markers that isLocalContactExists treats as not being a local
         * contact.
         */
        @Deprecated("")
        const val CALL_LOG_GENBAND_FRIEND_ID = "-3"

        @Deprecated("")
        const val CALL_LOG_XMPP_BUDDY_ID = "-5"

        @Deprecated("")
        const val CALL_LOG_LDAP_CONTACT = "-4"

        @Deprecated("")
        const val CALL_LOG_VCCS_CONFERENCE = "-6"
    }
}
