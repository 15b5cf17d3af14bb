/*
 * Counts the IM-capable accounts of each type and reports the counts both as one im_accounts event
 * and as the has_im_account user property.
 */
package com.lanvino.common.analytics

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

fun sendMessagingAccountsAnalytics(accounts: IAccounts) {
    val bundle = Bundle()

    // SIP accounts count only when IsIMPresence is set, while XMPP and SmsApi accounts count by
    // type alone.
    val accountsCountSip = accounts.accounts.count { it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence) }
    bundle.putInt("im_accounts_sip", accountsCountSip)
    bundle.putString("im_accounts_has_sip", if (accountsCountSip > 0) "true" else "false")

    val accountsCountXmpp = accounts.accounts.count { it.type == EAccountType.Xmpp }
    bundle.putInt("im_accounts_xmpp", accountsCountXmpp)
    bundle.putString("im_accounts_has_xmpp", if (accountsCountXmpp > 0) "true" else "false")

    val accountsCountRestApi = accounts.accounts.count { it.type == EAccountType.SmsApi }
    bundle.putInt("im_accounts_sms_api", accountsCountRestApi)
    bundle.putString("im_accounts_has_sms_api", if (accountsCountRestApi > 0) "true" else "false")

    Analytics.send("im_accounts", bundle)

    // Also reported as a user property, based on the SIP and XMPP account counts
    Analytics.setUserProperty(
        "has_im_account", when {
            // SmsApi accounts do not affect this property. With 1 SIP account and 0 XMPP accounts
            // the value is sip, and with both types present it is both.
            accountsCountSip > 0 && accountsCountXmpp > 0 -> "both"
            accountsCountXmpp > 0 -> "xmpp"
            accountsCountSip > 0 -> "sip"
            else -> "none"
        }
    )

}
