package com.lanvino.common.controller.im.storiodb.entities

/**
 * The status of a file-transfer message while a transfer runs, changed in place and written back
 * as intValue. The kind of transfer (prefix) never changes; incoming ones keep their read bit.
 */
class MessageStatus private constructor(var intValue: Int) {

    fun setFlag(flag: MessageFlag) {
        val read = if (isIncomingFT()) intValue and ImStatusData.INCOMING_FLAG_READ else 0
        intValue = prefixOf(intValue) + flag.value + read
    }

    /** Outgoing goes to sending, incoming to receiving. */
    fun moveToProgress() {
        if (isIncomingFT()) {
            setFlag(MessageFlag.INCOMING_FT_RECEIVING)
        } else if (isOutgoingTransferStatus(intValue)) {
            intValue = prefixOf(intValue) + ImStatusData.OUTGOING_FLAG_SENDING
        }
    }

    fun isInProgress(): Boolean = isInProgressStatus(intValue)

    fun isWaitingForUserPrompt(): Boolean = isWaitingStatus(intValue)

    fun isOutgoingPending(): Boolean = isOutgoingPendingStatus(intValue)

    fun isIncomingFT(): Boolean = isIncomingTransferStatus(intValue)

    fun isRejected(): Boolean = isRejectedStatus(intValue)

    override fun equals(other: Any?): Boolean = other is MessageStatus && other.intValue == intValue

    override fun hashCode(): Int = intValue

    override fun toString(): String = "MessageStatus(0x${Integer.toHexString(intValue)})"

    companion object {
        @JvmStatic
        fun fromStatusId(statusId: Int): MessageStatus = MessageStatus(statusId)
    }
}
