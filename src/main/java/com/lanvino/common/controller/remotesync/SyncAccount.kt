/*
 * Represents an account by the single identity string given to the sync session, and compares
 * accounts by that string alone. The string is either derived from account data or passed in
 * directly.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

class SyncAccount {

    var account: String = ""
        private set

    constructor(data: AccountData) {
        account = createSyncString(data)
    }

    /**
     * The string is used as given, so it must already match what createSyncString produces for
     * isSameAccount to succeed.
     */
    constructor(type: EAccountType, account: String) {
        this.account = account
    }

    fun isSameAccount(account: Account) = this.account == createSyncString(account.data)

    /**
     * SmsApi gives "tel:user", Sip gives "sip:user@domain" and every other type
     * "xmpp:user@domain". Text from the last colon on is cut from the domain, so "host:5060"
     * yields "sip:user@host".
     */
    private fun createSyncString(data: AccountData): String {
        if (data.type == EAccountType.SmsApi) {
            return "tel:${data.getStr(EAccountSetting.UserName)}"
        }
        val begin = if (data.type == EAccountType.Sip) "sip:" else "xmpp:"
        val userName = data.getStr(EAccountSetting.UserName)
        var domain = data.getStr(EAccountSetting.Domain)
        if (domain.contains(":")) {
            domain = domain.substring(0, domain.lastIndexOf(":"))
        }
        return "$begin$userName@$domain"
    }

    override fun equals(other: Any?): Boolean {
        return other is SyncAccount && account == other.account
    }
}
