/*
 * Holds one grouped call-log row: a number with its account, domain and contact details, the call
 * types and content items gathered under it, and flags for expansion and selection. It reports
 * itself as a group, with item type 0 and its date as the creation time.
 */
package com.lanvino.voip.ui.main.calllog

import android.graphics.Bitmap
import com.lanvino.common.controller.calllog.db.calllogtable.CallType

data class CallLogGroupItem(
    override val id: String,
    val number: String,
    var numberType: String = "",
    var displayName: String = "",
    val date: Long,
    var contactId: String = "",
    var buddyKey: String? = null,
    var contactPhoto: Bitmap? = null,
    var isContactInfoDeprecated: Boolean = true,
    var isCallButtonVisible: Boolean = true,
    val callTypes: MutableList<CallType> = mutableListOf(),
    val items: MutableList<CallLogContentItem> = mutableListOf(),
    val accountName: String = "",
    val accountId: Int,
    val accountDomain: String,
    val remoteDomain: String,
    val hostedCollab: Boolean,
    var externalId: String = "",
    val type: GroupType = GroupType.DEFAULT
) : CallLogItemModel() {
    companion object {
        private const val TAG = "CallLogGroupItem"
    }

    override fun isGroup(): Boolean = true

    /**
     * Because these two flags are declared in the body, they are left out of the data class's
     * equals, hashCode, copy and toString.
     */
    var isExpanded: Boolean = false
    var isSelected: Boolean = false

    override val itemType: Int
        get() = 0

    override fun createdAt(): Long {
        return date
    }
}
