package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.rendator.sdk.SipInstantMessage

import java.util.Calendar

/**
 * Address and status helpers shared by the SIP and XMPP messaging code.
 */
object ImpsUtils {

    // XMPP presence types as the SDK reports them in roster resource items.
    private const val XMPP_PRESENCE_AVAILABLE = 0
    private const val XMPP_PRESENCE_CHAT = 1
    private const val XMPP_PRESENCE_AWAY = 2
    private const val XMPP_PRESENCE_EXTENDED_AWAY = 3
    private const val XMPP_PRESENCE_DND = 4
    private const val XMPP_PRESENCE_UNAVAILABLE = 5

    // The one user-activity general type that changes the shown status: talking on the phone.
    private const val XMPP_ACTIVITY_TALKING = 10

    @JvmStatic
    fun isImpsFeatureEnabled(): Boolean = BriaGraph.settings.getBool(ESetting.FeatureImps)

    @JvmStatic
    fun isImpsEnabled(): Boolean = BriaGraph.settings.getBool(ESetting.ImPresence)

    /** "user@host:5060" gives "user@host"; an address without a port is returned unchanged. */
    @JvmStatic
    fun removePortFromDomain(address: String?): String {
        if (address == null) return ""
        val at = address.lastIndexOf('@')
        val colon = address.lastIndexOf(':')
        if (colon > at && colon < address.length - 1 && address.substring(colon + 1).all { it.isDigit() }) {
            return address.substring(0, colon)
        }
        return address
    }

    @JvmStatic
    fun getUserAtDomainForAccount(account: Account): String = account.userAtDomain

    /** "user@host" gives "user". */
    @JvmStatic
    fun removeDomainFromAddress(address: String?): String = address?.substringBefore('@') ?: ""

    /** "user@host" gives "host"; no '@' gives "". */
    @JvmStatic
    fun getDomainFromAddress(address: String?): String = address?.substringAfter('@', "") ?: ""

    @JvmStatic
    fun getUsernameFromAddress(address: String?): String =
            removeDomainFromAddress(address?.removePrefix("sip:")?.removePrefix("xmpp:"))

    @JvmStatic
    fun getAddressWithDomain(user: String, domain: String?): String =
            if (user.contains('@') || domain.isNullOrEmpty()) user else "$user@$domain"

    /** An XMPP address without its resource: "a@b/phone" gives "a@b". */
    @JvmStatic
    fun getRemoteAddress(address: String?): String = address?.substringBefore('/') ?: ""

    /**
     * Drops a display name, angle brackets and URI parameters: "\"Bob\" <bob@host;transport=tcp>"
     * gives "bob@host".
     */
    @JvmStatic
    fun removeExtraStrFromAddress(address: String): String {
        var result = address.trim()
        val open = result.indexOf('<')
        val close = result.indexOf('>')
        if (open >= 0 && close > open) {
            result = result.substring(open + 1, close)
        }
        return result.substringBefore(';').trim()
    }

    /** A SIP URI reduced to user@host: no scheme, display name, parameters or port. */
    @JvmStatic
    fun cleanupUri(address: String): String {
        val withoutExtras = removeExtraStrFromAddress(address)
        val withoutScheme = withoutExtras.removePrefix("sips:").removePrefix("sip:").removePrefix("tel:")
        return removePortFromDomain(withoutScheme)
    }

    /** The id an incoming or outgoing SIP message is tracked and de-duplicated by. */
    @JvmStatic
    fun getSipMsgUniqueId(message: SipInstantMessage): String = "sip-im-" + message.handle()

    @JvmStatic
    fun getAccountTypeFromConversationType(type: Int): EAccountType = when (ChatType.typeFromInt(type)) {
        ChatType.SIP, ChatType.SMS -> EAccountType.Sip
        ChatType.SMS_API -> EAccountType.SmsApi
        else -> EAccountType.Xmpp
    }

    /** Midnight at the start of the local day that holds time (ms). */
    @JvmStatic
    fun getLocalMidnightTime(time: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * A number as SMS is sent to: only digits, with a leading '+' kept. Numbers of an SMS-API
     * account are sent as they are.
     */
    @JvmStatic
    fun getSanitizedSMSNumber(phoneNumber: PhoneNumber, account: Account?): String =
            getSanitizedSMSNumber(phoneNumber.number, account)

    @JvmStatic
    fun getSanitizedSMSNumber(number: String?, account: Account?): String {
        val raw = number?.trim() ?: return ""
        if (account?.type == EAccountType.SmsApi) return raw
        val digits = raw.filter { it.isDigit() }
        return if (raw.startsWith("+")) "+$digits" else digits
    }

    /** The last two chars are a surrogate pair, one emoji. */
    @JvmStatic
    fun isLast2CharEmoji(text: CharSequence): Boolean =
            text.length >= 2 && Character.isSurrogatePair(text[text.length - 2], text[text.length - 1])

    @JvmStatic
    fun getXmppUIPresenceStatusFromJni(presenceType: Int, generalActivityType: Int, specificActivityType: Int): EPresenceStatus {
        if (generalActivityType == XMPP_ACTIVITY_TALKING && presenceType != XMPP_PRESENCE_UNAVAILABLE) {
            return EPresenceStatus.OnThePhone
        }
        return when (presenceType) {
            XMPP_PRESENCE_AVAILABLE, XMPP_PRESENCE_CHAT -> EPresenceStatus.Available
            XMPP_PRESENCE_AWAY -> EPresenceStatus.Away
            XMPP_PRESENCE_EXTENDED_AWAY -> EPresenceStatus.Idle
            XMPP_PRESENCE_DND -> EPresenceStatus.DoNotDisturb
            XMPP_PRESENCE_UNAVAILABLE -> EPresenceStatus.Offline
            else -> EPresenceStatus.Unknown
        }
    }

    /**
     * The presence type and user-activity general type that publish the status: the inverse of
     * getXmppUIPresenceStatusFromJni.
     */
    @JvmStatic
    fun getJniPresenceFromUIStatus(status: EPresenceStatus): Pair<Int, Int> = when (status) {
        EPresenceStatus.OnThePhone -> XMPP_PRESENCE_AVAILABLE to XMPP_ACTIVITY_TALKING
        EPresenceStatus.Away, EPresenceStatus.BeRightBack, EPresenceStatus.OutToLunch -> XMPP_PRESENCE_AWAY to 0
        EPresenceStatus.Idle, EPresenceStatus.OnVacation, EPresenceStatus.OnHoliday -> XMPP_PRESENCE_EXTENDED_AWAY to 0
        EPresenceStatus.Busy, EPresenceStatus.DoNotDisturb -> XMPP_PRESENCE_DND to 0
        EPresenceStatus.Offline, EPresenceStatus.AppearOffline -> XMPP_PRESENCE_UNAVAILABLE to 0
        else -> XMPP_PRESENCE_AVAILABLE to 0
    }

    /**
     * When a buddy is online on several resources, the status with the higher priority is shown:
     * the most reachable one wins.
     */
    @JvmStatic
    fun getAggregationPriority(status: EPresenceStatus): Int = when (status) {
        EPresenceStatus.Available, EPresenceStatus.Connected -> 7
        EPresenceStatus.OnThePhone -> 6
        EPresenceStatus.Busy, EPresenceStatus.DoNotDisturb -> 5
        EPresenceStatus.Away, EPresenceStatus.BeRightBack, EPresenceStatus.OutToLunch, EPresenceStatus.Idle -> 4
        EPresenceStatus.OnVacation, EPresenceStatus.OnHoliday, EPresenceStatus.Other -> 3
        EPresenceStatus.PendingAuthorization, EPresenceStatus.Unknown -> 2
        EPresenceStatus.AppearOffline, EPresenceStatus.Blocked -> 1
        EPresenceStatus.Offline -> 0
    }
}
