/*
 * Decodes and changes the file-transfer status integer of messages, and maps it to the texts,
 * icons and visibility that the message list and notifications show. The private and internal
 * predicates split a status into its prefix and low-byte state, then classify it. The extension
 * functions on InstantMessageData, MessageListItemData and FileTransferNotificationData only apply
 * these predicates to each type's status field, so all three classify a given value the same way.
 * The moveTo functions rewrite InstantMessageData.status in place: they keep the prefix, replace
 * the low byte, and carry the read bit over on the incoming side.
 */
package com.lanvino.common.controller.im.storiodb.entities

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.notification.FileTransferNotificationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/*
 * File-transfer states live in the message status column (see ImStatusData): the bits above 0xFF
 * tell the kind and direction (0x100 outgoing file, 0x200 outgoing image, 0x300 incoming file,
 * 0x400 incoming image) and the low byte the state. Incoming states are even; +1 marks them read.
 */

private const val PREFIX_MASK = 0xF00
/**
 * The low byte holds the state. For incoming transfers its lowest bit is the read mark, which
 * incomingBase strips before states are compared.
 */
private const val FLAG_MASK = 0xFF

/**
 * MessageStatus uses this too, so both split a status the same way. For example, 0x305 gives the
 * prefix 0x300 here, and flagOf gives 0x05.
 */
internal fun prefixOf(status: Int): Int = status and PREFIX_MASK

private fun flagOf(status: Int): Int = status and FLAG_MASK

internal fun isOutgoingTransferStatus(status: Int): Boolean =
        prefixOf(status) == ImStatusData.OUTGOING_FT_PREFIX || prefixOf(status) == ImStatusData.OUTGOING_IMAGE_TRANSFER_PREFIX

internal fun isIncomingTransferStatus(status: Int): Boolean =
        prefixOf(status) == ImStatusData.INCOMING_FT_PREFIX || prefixOf(status) == ImStatusData.INCOMING_IMAGE_TRANSFER_PREFIX

private fun isTransferStatus(status: Int): Boolean = isOutgoingTransferStatus(status) || isIncomingTransferStatus(status)

/** The incoming state without its read bit. */
private fun incomingBase(status: Int): Int = flagOf(status) and 1.inv()

/**
 * Outgoing and non-transfer statuses carry no read bit, so this returns 0 for them, and adding the
 * result to a new state changes nothing.
 */
private fun readBit(status: Int): Int = if (isIncomingTransferStatus(status)) status and ImStatusData.INCOMING_FLAG_READ else 0

/**
 * The state is compared without its read bit, so a prompt counts as waiting whether or not it was
 * read. For example, 0x304 and 0x305 both give base 4.
 */
internal fun isWaitingStatus(status: Int): Boolean = isIncomingTransferStatus(status) &&
        (incomingBase(status) == ImStatusData.INCOMING_FLAG_WAITING_FOR_USER_PROMPT ||
                incomingBase(status) == ImStatusData.INCOMING_FLAG_WAITING_FOR_USER_PROMPT_SHOW_INFO)

/**
 * Outgoing states are compared on the whole low byte, since they have no read bit. Incoming states
 * are compared on their base.
 */
internal fun isInProgressStatus(status: Int): Boolean =
        (isOutgoingTransferStatus(status) && flagOf(status) == ImStatusData.OUTGOING_FLAG_SENDING) ||
                (isIncomingTransferStatus(status) && incomingBase(status) == ImStatusData.INCOMING_FLAG_RECEIVING)

/**
 * Pending is not in progress, so the list keeps the progress bar hidden and the time shown. The
 * text and icon still treat a pending transfer like one that is sending.
 */
internal fun isOutgoingPendingStatus(status: Int): Boolean =
        isOutgoingTransferStatus(status) && flagOf(status) == ImStatusData.OUTGOING_FLAG_PENDING

/**
 * Both received states count, so the list and notifications treat a checked receipt like any
 * other.
 */
private fun isIncomingReceivedStatus(status: Int): Boolean = isIncomingTransferStatus(status) &&
        (incomingBase(status) == ImStatusData.INCOMING_FLAG_RECEIVED || incomingBase(status) == ImStatusData.INCOMING_FLAG_RECEIVED_CHECKED)

/** Declined by the user here or by the other side. */
internal fun isRejectedStatus(status: Int): Boolean =
        (isIncomingTransferStatus(status) && incomingBase(status) == ImStatusData.INCOMING_FLAG_REJECTED) ||
                (isOutgoingTransferStatus(status) && flagOf(status) == ImStatusData.OUTGOING_FLAG_REMOTE_CANCEL)

/**
 * NOT_EXISTS counts as a failure here, so it gets the declined icon and the bottom text, while
 * statusTextRes gives it its own not-found text.
 */
private fun isOutgoingFailStatus(status: Int): Boolean = isOutgoingTransferStatus(status) && when (flagOf(status)) {
    ImStatusData.OUTGOING_FLAG_FAIL_TO_SEND_RETRIED, ImStatusData.OUTGOING_FLAG_FAIL_TO_SEND_TWICE,
    ImStatusData.OUTGOING_FLAG_FAIL_TO_SEND, ImStatusData.OUTGOING_FLAG_UNKNOWN_ERROR,
    ImStatusData.OUTGOING_FLAG_NOT_EXISTS -> true
    else -> false
}

/**
 * A remote cancel counts as cancelled only for incoming transfers. For outgoing ones
 * isRejectedStatus matches first, so that text reads declined.
 */
private fun isCancelledStatus(status: Int): Boolean =
        (isOutgoingTransferStatus(status) && flagOf(status) == ImStatusData.OUTGOING_FLAG_LOCAL_CANCEL) ||
                (isIncomingTransferStatus(status) && (incomingBase(status) == ImStatusData.INCOMING_FLAG_LOCAL_CANCEL ||
                        incomingBase(status) == ImStatusData.INCOMING_FLAG_REMOTE_CANCEL))

private fun isIncomingFailStatus(status: Int): Boolean = isIncomingTransferStatus(status) &&
        (incomingBase(status) == ImStatusData.INCOMING_FLAG_FAILED_TO_RECEIVE || incomingBase(status) == ImStatusData.INCOMING_FLAG_UNKNOWN_ERROR)

/**
 * Branch order settles overlaps: waiting is tested before in progress, and an incoming transfer in
 * progress before the shared sending branch, which also takes outgoing pending. Outgoing failures
 * other than NOT_EXISTS match no branch and end at the failed text, as does a status that is no
 * transfer at all.
 */
private fun statusTextRes(status: Int): Int = when {
    isWaitingStatus(status) -> R.string.tFileTransferWaiting
    isInProgressStatus(status) && isIncomingTransferStatus(status) -> R.string.tFileTransferReceiving
    isInProgressStatus(status) || isOutgoingPendingStatus(status) -> R.string.tFileTransferSending
    isIncomingReceivedStatus(status) -> R.string.tFileTransferReceived
    isRejectedStatus(status) -> R.string.tFileTransferDeclined
    isCancelledStatus(status) -> R.string.tFileTransferCancelled
    isOutgoingTransferStatus(status) && flagOf(status) == ImStatusData.OUTGOING_FLAG_NOT_EXISTS -> R.string.tFileTransferNotFound
    isOutgoingTransferStatus(status) && flagOf(status) == ImStatusData.OUTGOING_FLAG_SENT -> R.string.tFileTransferSent
    else -> R.string.tFileTransferFailed
}

/**
 * Failures, declines and cancels are tested first, so they all share the declined icon. Incoming
 * received transfers and anything unmatched get the plain file icon.
 */
private fun statusIconRes(status: Int): Int = when {
    isRejectedStatus(status) || isCancelledStatus(status) || isOutgoingFailStatus(status) || isIncomingFailStatus(status) -> R.drawable.ic_transfer_declined
    isWaitingStatus(status) -> R.drawable.ic_accept_file
    isInProgressStatus(status) || isOutgoingPendingStatus(status) -> R.drawable.ic_im_status_sending_white_24dp
    isOutgoingTransferStatus(status) && flagOf(status) == ImStatusData.OUTGOING_FLAG_SENT -> R.drawable.ic_im_status_sent_white_24dp
    else -> R.drawable.ic_file_24dp
}

/**
 * An unknown prefix returns early from inside the when, giving the raw number. Incoming states are
 * shown without their read bit, which is reported as read or unread instead. For example, 0x105
 * gives "outgoing file, state 5 (0x105)".
 */
private fun describe(status: Int): String {
    val kind = when (prefixOf(status)) {
        ImStatusData.OUTGOING_FT_PREFIX -> "outgoing file"
        ImStatusData.OUTGOING_IMAGE_TRANSFER_PREFIX -> "outgoing image"
        ImStatusData.INCOMING_FT_PREFIX -> "incoming file"
        ImStatusData.INCOMING_IMAGE_TRANSFER_PREFIX -> "incoming image"
        else -> return "message status $status"
    }
    val read = if (isIncomingTransferStatus(status)) (if (readBit(status) != 0) ", read" else ", unread") else ""
    return "$kind, state ${if (isIncomingTransferStatus(status)) incomingBase(status) else flagOf(status)}$read (0x${Integer.toHexString(status)})"
}

/* InstantMessageData */

fun InstantMessageData.isTransfer(): Boolean = isTransferStatus(status)

fun InstantMessageData.isFileTransfer(): Boolean = isTransferStatus(status)

/**
 * The JvmName keeps this getter apart from the isFileTransfer() extension function above, which
 * would otherwise have the same JVM name and parameter.
 */
@get:JvmName("isFileTransferMessage")
val InstantMessageData.isFileTransfer: Boolean
    get() = isTransferStatus(status)

@get:JvmName("isIncomingFileTransfer")
val InstantMessageData.isIncomingFT: Boolean
    get() = isIncomingTransferStatus(status)

fun InstantMessageData.isOutgoingFT(): Boolean = isOutgoingTransferStatus(status)

/**
 * Only the outgoing image prefix matches; an incoming image gives false.
 */
fun InstantMessageData.isOutgoingImage(): Boolean = prefixOf(status) == ImStatusData.OUTGOING_IMAGE_TRANSFER_PREFIX

/**
 * Only incoming transfers have a read bit, so outgoing and non-transfer messages are never
 * reported as unread.
 */
fun InstantMessageData.isFileTransferUnread(): Boolean = isIncomingTransferStatus(status) && readBit(status) == 0

fun InstantMessageData.isWaitingForUserPrompt(): Boolean = isWaitingStatus(status)

fun InstantMessageData.isInProgress(): Boolean = isInProgressStatus(status)

fun InstantMessageData.isIncomingReceived(): Boolean = isIncomingReceivedStatus(status)

/** The read bit an incoming transfer's next state must keep; 0 for anything else. */
fun InstantMessageData.getFileReadFlag(): Int = readBit(status)

fun InstantMessageData.getStatusDescription(): String = describe(status)

/** Incoming transfers get their read bit; a plain unread incoming message becomes read. */
fun InstantMessageData.markRead() {
    if (isIncomingTransferStatus(status)) {
        // Setting the bit with "or" can be repeated without changing the result, so marking a
        // transfer read twice is harmless.
        status = status or ImStatusData.INCOMING_FLAG_READ
    } else if (status == ImStatusData.INCOMING_UNREAD) {
        status = ImStatusData.INCOMING_READ
    }
}

fun InstantMessageData.moveToSentStatus() {
    // Only outgoing transfers change: the prefix stays and the low byte becomes the sent state.
    // Incoming transfers and plain messages are untouched, and the same holds for moveToFailToSend
    // and moveToNotExists.
    if (isOutgoingTransferStatus(status)) status = prefixOf(status) + ImStatusData.OUTGOING_FLAG_SENT
}

fun InstantMessageData.moveToFailToSend() {
    if (isOutgoingTransferStatus(status)) status = prefixOf(status) + ImStatusData.OUTGOING_FLAG_FAIL_TO_SEND
}

fun InstantMessageData.moveToRemoteCancel() {
    // On the incoming side the read bit is carried over, so a transfer the user already saw stays
    // read after the cancel.
    status = if (isIncomingTransferStatus(status)) {
        prefixOf(status) + ImStatusData.INCOMING_FLAG_REMOTE_CANCEL + readBit(status)
    } else {
        prefixOf(status) + ImStatusData.OUTGOING_FLAG_REMOTE_CANCEL
    }
}

fun InstantMessageData.moveToNotExists() {
    if (isOutgoingTransferStatus(status)) status = prefixOf(status) + ImStatusData.OUTGOING_FLAG_NOT_EXISTS
}

fun InstantMessageData.moveToUnknownError() {
    status = if (isIncomingTransferStatus(status)) {
        prefixOf(status) + ImStatusData.INCOMING_FLAG_UNKNOWN_ERROR + readBit(status)
    } else {
        prefixOf(status) + ImStatusData.OUTGOING_FLAG_UNKNOWN_ERROR
    }
}

fun InstantMessageData.moveToFailToReceive() {
    // Only incoming transfers change, and they keep their read bit, as in moveToRemoteCancel.
    if (isIncomingTransferStatus(status)) {
        status = prefixOf(status) + ImStatusData.INCOMING_FLAG_FAILED_TO_RECEIVE + readBit(status)
    }
}

/* MessageListItemData, the same checks for the message list */

fun MessageListItemData.isTransfer(): Boolean = isTransferStatus(status)

/**
 * This returns the raw prefix bits, so a caller can tell file from image and incoming from
 * outgoing itself.
 */
fun MessageListItemData.getStatusPrefix(): Int = prefixOf(status)

fun MessageListItemData.isOutgoingFT(): Boolean = isOutgoingTransferStatus(status)

/**
 * Both directions of image transfer match.
 */
fun MessageListItemData.isImageTransfer(): Boolean =
        prefixOf(status) == ImStatusData.OUTGOING_IMAGE_TRANSFER_PREFIX || prefixOf(status) == ImStatusData.INCOMING_IMAGE_TRANSFER_PREFIX

fun MessageListItemData.isIncomingReceived(): Boolean = isIncomingReceivedStatus(status)

fun MessageListItemData.isFileTransferUnread(): Boolean = isIncomingTransferStatus(status) && readBit(status) == 0

fun MessageListItemData.isInProgress(): Boolean = isInProgressStatus(status)

fun MessageListItemData.isRejected(): Boolean = isRejectedStatus(status)

fun MessageListItemData.isOutgoingFailToSend(): Boolean = isOutgoingFailStatus(status)

fun MessageListItemData.getStatusDescription(): String = describe(status)

/** Every transfer shows a file icon; images show the picture itself instead. */
fun MessageListItemData.getIconByFileType(): Int = R.drawable.ic_file_24dp

fun MessageListItemData.isStatusIconVisible(): Boolean = isTransferStatus(status)

fun MessageListItemData.getStatusIcon(): Int = statusIconRes(status)

/**
 * Hidden on the same check that shows the progress bar, so the status text and the bar never show
 * together.
 */
fun MessageListItemData.isStatusTextVisible(): Boolean = isTransferStatus(status) && !isInProgressStatus(status)

fun MessageListItemData.getStatusText(context: Context): String = context.getString(statusTextRes(status))

fun MessageListItemData.isProgressBarVisible(): Boolean = isInProgressStatus(status)

/** A failed, declined or cancelled transfer says so under the bubble. */
fun MessageListItemData.isBottomStatusVisible(): Boolean =
        isOutgoingFailStatus(status) || isRejectedStatus(status) || isCancelledStatus(status) || isIncomingFailStatus(status)

/**
 * This is the same text as getStatusText, shown under the bubble when isBottomStatusVisible is
 * true.
 */
fun MessageListItemData.getStatusBottomText(context: Context): String = context.getString(statusTextRes(status))

/**
 * Both waiting states show accept and decline; only the SHOW_INFO state also shows the info text.
 */
fun MessageListItemData.isAcceptDeclineVisible(): Boolean = isWaitingStatus(status)

/** The transfer waits for the user, who was already told about it once. */
fun MessageListItemData.isTransferActionInfoVisible(): Boolean =
        isIncomingTransferStatus(status) && incomingBase(status) == ImStatusData.INCOMING_FLAG_WAITING_FOR_USER_PROMPT_SHOW_INFO

/**
 * The time is hidden on the same check as the progress bar, so it does not show while a transfer
 * runs.
 */
fun MessageListItemData.isTimeVisible(): Boolean = !isInProgressStatus(status)

fun MessageListItemData.isWaitingForUserPrompt(): Boolean = isWaitingStatus(status)

/* FileTransferNotificationData, for the file transfer notifications */

fun FileTransferNotificationData.isWaitingForUserPrompt(): Boolean = isWaitingStatus(status)

/**
 * Notifications use the same predicates as the message list, so both agree on the state of a
 * transfer.
 */
fun FileTransferNotificationData.isInProgress(): Boolean = isInProgressStatus(status)

fun FileTransferNotificationData.isIncomingReceived(): Boolean = isIncomingReceivedStatus(status)
