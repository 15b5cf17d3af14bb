package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.accounts.core.Account
import com.rendator.sdk.XmppAccount

/** user@domain of an app account, as rooms and buddy keys name it. */
fun getUserAtDomain(account: Account): String = account.getUserAtDomain()

/** user@domain of an SDK XMPP account. */
val XmppAccount.userAtDomain: String
    get() = getUserAtDomain()
