package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.util.Optional

/** Finds the SIP account through which a SIP buddy on a server can be reached. */
interface SipBuddyAccounts {
    fun findRegisteredAccountForServer(server: String?): Optional<Account>
}
