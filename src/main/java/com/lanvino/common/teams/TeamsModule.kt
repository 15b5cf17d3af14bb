package com.lanvino.common.teams

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/**
 * Teams: with the FeatureX branding on, the buddies of hardwired (provisioned) XMPP accounts are
 * the user's team and are listed on the Teams tab instead of the buddy list.
 */
class TeamsModule(private val settings: ISettingsReader<ESetting>, private val accounts: IAccounts) {

    fun isBuddyFromTeam(buddy: Buddy?): Boolean {
        if (buddy !is XmppBuddy || !settings.getBool(ESetting.FeatureX)) return false
        val account = accounts.getAccount(buddy.key.accountIdentifier) ?: return false
        return account.getBool(EAccountSetting.Hardwired)
    }
}
