/*
 * Derives display and lookup values for call log rows. Group items resolve presence, contact
 * lookups, addresses and their summary line, while content items map their call type to an icon
 * and label and format the date, duration, forwarding and recording text. Most group helpers build
 * on getNumberWithDomain, which joins number with the remote or account domain from getDomain. The
 * contact lookup returns a Maybe that tries the stored contactId first and falls back to a number
 * search. Group text depends on isExpanded: expanded rows show number info, and collapsed rows
 * show the type, a relative date and a count.
 */
package com.lanvino.voip.ui.main.calllog

import android.content.Context
import android.provider.ContactsContract
import android.text.format.DateUtils
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import io.reactivex.Maybe

private const val TAG = "CallLogItemExtensions"

fun CallLogGroupItem.getPresenceResId(): Int {
    // Resolves to 0 when there is no buddyKey, no matching buddy or no presence icon, so callers
    // must treat 0 as no icon.
    val buddy = buddyKey?.let { BriaGraph.buddies.getBuddyByNewKey(it) }
    return buddy?.presence?.status?.iconResourceId ?: 0
}

fun CallLogGroupItem.compareNumber(otherNumber: String): Boolean {
    return SipAddressUtils.compare(getNumberWithDomain(), otherNumber)
}

fun CallLogGroupItem.isAnonymous(): Boolean {
    return Validator.isAnonymousAddress(getNumberWithDomain())
}

fun CallLogGroupItem.isVoiceMail(): Boolean {
    // The group's type is read from its first entry only, and first() throws if callTypes is
    // empty.
    return callTypes.first() == CallType.VOICE_MAIL
}

fun CallLogGroupItem.isConference(): Boolean {
    return callTypes.first() == CallType.CONFERENCE || callTypes.first() == CallType.CONFERENCE_HOSTED
}

fun CallLogGroupItem.getAssociatedContact(): Maybe<Contact> {
    // The log lines are written when each Maybe is subscribed, not when it is built here.
    val getContactByNumber = BriaGraph.startContactsSearch().byNumber(getNumberWithDomain()).asMaybe()
        .doOnSubscribe { Log.inDebug(TAG, "callLogTest: fetch contact by number ${getNumberWithDomain()} and remote name = ${getRemoteName()}") }
    val getContactById = BriaGraph.startContactsSearch().byId(contactId).asMaybe()
        .doOnSubscribe { Log.inDebug(TAG, "callLogTest: get contact by ID $contactId") }

    // When contact info is not deprecated, the ID lookup runs first, and the deferred number
    // search is subscribed only if that lookup completes empty; otherwise only the number search
    // is used.
    return when {
        !isContactInfoDeprecated -> getContactById.switchIfEmpty(Maybe.defer { getContactByNumber })
        else -> getContactByNumber
    }
}

fun CallLogGroupItem.getNumberWithDomain(): String {
    return SipAddressUtils.getAddress(number, getDomain())
}

fun CallLogGroupItem.getDomain(): String {
    // The remote domain is used unless it is empty, in which case the account domain is used;
    // either way the result goes through removePort.
    return SipAddressUtils.removePort(remoteDomain.takeIf { it.isNotEmpty() } ?: accountDomain)
}

fun CallLogGroupItem.getNumberForContacts(): String {
    // Purely numeric numbers are used bare for contact matching, and anything else gets the domain
    // appended.
    return if (Validator.isNumeric(number)) {
        number
    } else {
        getNumberWithDomain()
    }
}

fun CallLogGroupItem.getPhoneTypeForContacts(): Int {
    // -999 is the app's own softphone phone type
    if (BriaGraph.settings.getBool(ESetting.HaveSoftphoneType) && !Validator.isNumeric(getNumberWithDomain())) {
        return -999
    }
    return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
}

fun CallLogGroupItem.isLocalContactExists(): Boolean {
    // A contactId counts as a local contact only when it is non-empty and is not one of the
    // reserved marker IDs from CallLogItemModel.
    return contactId.isNotEmpty()
            && contactId != CallLogItemModel.CALL_LOG_GENBAND_FRIEND_ID
            && contactId != CallLogItemModel.CALL_LOG_LDAP_CONTACT
            && contactId != CallLogItemModel.CALL_LOG_XMPP_BUDDY_ID
            && contactId != CallLogItemModel.CALL_LOG_VCCS_CONFERENCE
}

fun CallLogGroupItem.getEntityId(): Long {
    // Uses the last item's id, which must parse as a Long; an empty items list or a non-numeric id
    // throws.
    return items.last().id.toLong()
}

fun CallLogGroupItem.getCallInfo(): String =
    when {
        // Only one leading scheme, either sip: or xmpp:, is stripped from the number info.
        isExpanded -> numberInfo.let {
            when {
                it.startsWith("sip:") -> it.removePrefix("sip:")
                it.startsWith("xmpp:") -> it.removePrefix("xmpp:")
                else -> it
            }
        }
        else -> numberTypeAndDate
    }

fun CallLogGroupItem.isCallInfoVisible(): Boolean {
    // Hidden for conferences, and also when the display name already equals the contact number, so
    // the same text is not shown twice.
    return isExpanded && displayName != getNumberForContacts() && !isConference()
}

fun CallLogGroupItem.isCallTypeIconsVisible(): Boolean {
    return !isExpanded
}

fun CallLogGroupItem.isRecordIndicatorVisible(): Boolean {
    return items.any { it.isRecordInfoVisible }
}

fun CallLogGroupItem.updateDisplayName(defaultDisplayName: String? = null) {
    // Only DEFAULT groups are renamed, and the order of preference is the first non-blank remote
    // name, then the given default, then the current name.
    if (type != GroupType.DEFAULT) return

    displayName = getRemoteName() ?: defaultDisplayName ?: displayName
}

fun CallLogGroupItem.getRemoteName(): String? {
    return items.firstOrNull { it.remoteName.isNotBlank() }?.remoteName
}

private val CallLogGroupItem.numberInfo: String
    get() = "$numberType ${getNumberForContacts()}".trim()

private val CallLogGroupItem.numberTypeAndDate: String
    get() {
        // Relative to the current time, with minute granularity and abbreviated units.
        var text = DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
        if (numberType.isNotEmpty()) {
            text = "$numberType, $text"
        }
        // A count prefix marks groups holding more items than call types; for example, 3 items
        // with 2 call types gives "(3) " before the type and date.
        if (items.size > callTypes.size) {
            text = "(${items.size}) $text"
        }
        return text
    }

fun CallLogContentItem.getCallTypeIconResId(): Int =
    when (callType) {
        CallType.INCOMING -> R.drawable.ic_history_call_incoming
        // Voicemail and both conference types share the outgoing arrow.
        CallType.OUTGOING, CallType.VOICE_MAIL, CallType.CONFERENCE, CallType.CONFERENCE_HOSTED -> R.drawable.ic_history_call_outgoing
        CallType.MISSED -> R.drawable.ic_history_call_missed
        CallType.FORWARDED -> R.drawable.ic_history_call_forwarding
        CallType.COMPLETED_ELSEWHERE -> R.drawable.ic_history_call_ans_else
        CallType.BLOCKED -> R.drawable.ic_history_call_blocked
    }

fun CallLogContentItem.getCallInfoText(context: Context): String {
    return when (callType) {
        CallType.INCOMING -> context.string(R.string.comm_log_incoming_call)
        CallType.OUTGOING -> context.string(R.string.comm_log_outgoing_call)
        CallType.MISSED -> context.string(R.string.comm_log_missed_call)
        // Voicemail reuses the outgoing-call label.
        CallType.VOICE_MAIL -> context.string(R.string.comm_log_outgoing_call)
        CallType.CONFERENCE -> context.string(R.string.comm_log_vccs_call)
        CallType.FORWARDED -> context.string(R.string.comm_log_forwarded_call)
        // If a device name is present, it is appended after the another-device label with a space
        // between them.
        CallType.COMPLETED_ELSEWHERE -> when (deviceName.isEmpty()) {
            true -> context.string(R.string.comm_log_answ_else_call)
            false -> context.string(R.string.comm_log_answ_on_another_device_call) + " $deviceName"
        }
        CallType.BLOCKED -> context.string(R.string.comm_log_blocked_call)
        CallType.CONFERENCE_HOSTED -> context.string(R.string.comm_log_vccs_hosted_call)
    }
}

fun CallLogContentItem.getCallDate(context: Context): String {
    // capitalize upper-cases only the first character of the locale-formatted date.
    return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY).capitalize()
}

fun CallLogContentItem.getCallDuration(context: Context): String {
    // Example: 125 seconds gives 2 minutes and 5 seconds, so both strings are joined, while 45
    // seconds gives only the seconds string; counts of 0 or 1 use the singular resources.
    val minutes = durationSeconds / 60
    val seconds = durationSeconds % 60

    //format minutes
    val minuteResId = if (minutes <= 1) R.string.logMinuteSingle else R.string.logMinutePlural
    val minutesString = context.getString(minuteResId, minutes)

    //format seconds
    val secondResId = if (seconds <= 1) R.string.logSecondSingle else R.string.logSecondPlural
    val secondsString = context.getString(secondResId, seconds)

    return when {
        minutes > 0 -> "$minutesString $secondsString"
        else -> secondsString
    }
}

fun CallLogContentItem.getCallForwardedInfo(context: Context): String {
    return context.getString(R.string.tCallLogForwardedTo) + " " + forwardedTo
}

fun CallLogContentItem.getRecordInfo(context: Context): String {
    val duration: String = formatRecordDuration(context)
    // When no duration could be read, only the file name is shown.
    return if (duration.isEmpty()) recordFileName else "$recordFileName ($duration)"
}

private fun CallLogContentItem.formatRecordDuration(context: Context): String {
    var result = ""
    if (recordFileName.isNotEmpty()) {
        try {
            // Milliseconds are cut to whole seconds and then split as minutes:seconds without zero
            // padding, so 65 s gives 1:5; any exception leaves the result empty.
            val duration = RecordingUtils.getDurationMillis(context, recordFileName) / 1000
            result = "${duration / 60}:${duration % 60}"
        } catch (ignore: Exception) {
        }
    }
    return result
}

private fun Context.string(id: Int): String {
    return resources.getString(id)
}
