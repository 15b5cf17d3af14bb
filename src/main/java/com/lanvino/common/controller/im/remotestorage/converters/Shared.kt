/*
 * Helpers that read a remote sync item. They decide whether the account sent the item, and from
 * that they pick the local and remote addresses and the message status. They also map itemType to
 * an account type and a chat type, and build the buddy key from these values.
 */
package com.lanvino.common.controller.im.remotestorage.converters

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.SipAddressUtils
import com.rendator.sdk.pb.Remotesync

/**
 * The sender may be written either with or without the account's domain.
 */
fun isItemCreatedByAccount(item: Remotesync.RemoteSyncItem): Boolean {
    return item.from == parseAccount(item) || item.from == SipAddressUtils.removeDomain(
        parseAccount(item)
    )
}

fun parseAccount(item: Remotesync.RemoteSyncItem): String {
    // Drops everything up to and including the first ':', so "tel:5551234" gives "5551234"; a
    // string with no ':' is returned whole.
    return item.account.substringAfter(':')
}

fun parseLocalAdr(item: Remotesync.RemoteSyncItem): String {
    // For an item the account sent, the local address is from and the remote is to; parseRemoteAdr
    // takes the opposite side.
    return if (isItemCreatedByAccount(item)) item.from else item.to
}

fun parseImItemType(item: Remotesync.RemoteSyncItem): EAccountType {
    // Throws for any itemType other than 2 or 0, so createBuddyKeyFromItem also fails on such
    // items.
    return when (item.itemType) {
        2 -> EAccountType.SmsApi
        0 -> EAccountType.Xmpp
        else -> throw IllegalStateException("$item is not im sync item")
    }
}

fun parseRemoteAdr(item: Remotesync.RemoteSyncItem): String =
     if (isItemCreatedByAccount(item)) item.to else item.from

fun createBuddyKeyFromItem(item: Remotesync.RemoteSyncItem): String =
    BuddyKeyUtils.getNewBuddyKey(parseImItemType(item), parseLocalAdr(item), parseRemoteAdr(item))

/**
 * Incoming items map to 11 when read and 10 otherwise; items sent by the account map to 2.
 */
fun getImStatus(item: Remotesync.RemoteSyncItem): Int =
    if (!isItemCreatedByAccount(item)) { if (item.itemRead) 11 else 10 } else 2

fun mapSyncTypeToChatType(item: Remotesync.RemoteSyncItem): ChatType {
    return when (item.itemType) {
        2 -> ChatType.SMS_API
        0 -> ChatType.XMPP
        else -> throw IllegalStateException("Unhandled case!")
    }
}
