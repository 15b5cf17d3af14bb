package com.lanvino.common.controller.accounts.core.registration.channels

import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.settings.EAccountSetting
import com.rendator.sdk.pb.Account
import com.rendator.sdk.pb.Xmpp

/** Turns an account's settings into the SDK's account settings. */
object ChannelUtils {

    /**
     * A port written after the domain ("example.com:5223") goes to the port field. The SDK's
     * settings carry no IP version, so [isWifiConnected] only picks which of the account's IP
     * version settings is logged by the caller.
     */
    @JvmStatic
    fun mapXmppAccountSettings(accountData: AccountData, @Suppress("UNUSED_PARAMETER") isWifiConnected: Boolean): Xmpp.XmppAccountSettings {
        val settings = Xmpp.XmppAccountSettings()
        val domain = accountData.getStr(EAccountSetting.Domain).trim()
        val colon = domain.lastIndexOf(':')
        val port = if (colon > 0) domain.substring(colon + 1).toIntOrNull() else null
        settings.username = accountData.getStr(EAccountSetting.UserName).trim()
        settings.domain = if (port != null) domain.substring(0, colon) else domain
        settings.port = port ?: 0
        settings.password = accountData.getStr(EAccountSetting.Password)
        settings.resource = accountData.getStr(EAccountSetting.XmppResource)
        settings.proxy = accountData.getStr(EAccountSetting.OutProxy).trim()
        settings.priority = accountData.getInt(EAccountSetting.XmppPriority)
        return settings
    }

    @JvmStatic
    fun mapSipAccountSettings(accountData: AccountData): Account.SipAccountSettings {
        val settings = Account.SipAccountSettings()
        settings.username = accountData.getStr(EAccountSetting.UserName).trim()
        settings.domain = accountData.getStr(EAccountSetting.Domain).trim()
        settings.password = accountData.getStr(EAccountSetting.Password)
        settings.displayName = accountData.getStr(EAccountSetting.DisplayName)
        return settings
    }
}
