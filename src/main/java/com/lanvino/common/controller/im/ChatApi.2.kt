package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.ParticipantsSet

/**
 * The account type comes from the conversation type, so the same accountId can resolve to
 * different accounts.
 */
fun ImConversationData.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(AccountsFilter
            .ALL_USER_AT_DOMAIN(
                    this.accountId,
                    ImpsUtils.getAccountTypeFromConversationType(this.type)
            )
    )
}

/**
 * Chat rooms are always looked up as XMPP accounts, whatever else the room holds.
 */
fun ChatRoom.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(this.accountId, EAccountType.Xmpp))
}

fun ParticipantsSet.getAccount(accCtrl: IAccounts): Account? {
    // Only the first participant decides the account. An empty set makes next() throw, while a
    // null first element returns null.
    val p = this.iterator().next() ?: return null
    return accCtrl.getAccount(AccountsFilter
            .ALL_USER_AT_DOMAIN(
                    p.account,
                    BuddyKeyUtils.getAccountTypeFromBuddyKey(p.key)))
}
