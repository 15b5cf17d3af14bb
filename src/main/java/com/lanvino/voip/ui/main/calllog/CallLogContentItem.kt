/*
 * Holds the display data for one call-log row and plugs it into CallLogItemModel. The row's date
 * serves as its creation time, it reports itself as not a group, and its item type depends on
 * whether record info is shown.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallType

data class CallLogContentItem(
    override val id: String,
    val callType: CallType,
    val date: Long,
    val durationSeconds: Int,
    val recordFileName: String,
    val forwardedTo: String,
    val isCallForwardedInfoVisible: Boolean,
    val isCallDateColored: Boolean,
    val isCallDurationVisible: Boolean,
    val isRecordInfoVisible: Boolean,
    val isSaveButtonVisible: Boolean,
    val remoteName: String,
    val hostedCollab: Boolean,
    val deviceName: String,
    var externalId: String,
    var isPttItem: Boolean,
) : CallLogItemModel() {
    /**
     * Starts false and nothing shown here changes it, so isGroup() returns false for every content
     * item.
     */
    private var isGroup = false

    override fun createdAt(): Long = date

    override fun isGroup(): Boolean = isGroup

    /**
     * Derived only from isRecordInfoVisible. A row with record info visible yields 2, and any
     * other row yields 1.
     */
    override val itemType: Int get() {
        return if (isRecordInfoVisible) {
            2
        } else {
            1
        }
    }
}
