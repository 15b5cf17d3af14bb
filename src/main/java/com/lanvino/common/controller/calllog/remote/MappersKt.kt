/*
 * Converts call history between remote-sync items and local call log entities, in both directions.
 * toCallLogEntity reads the call type from the item's state bits, splits SIP URI strings into a
 * number and a remote host, and looks up a matching SIP account. toRemoteSyncItem writes the type
 * and feature bits into state through the helper, then rebuilds the account, from and to strings.
 * Conference calls take their own branch in both directions and keep the number in associatedUri.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.remotesync.CallHistoryBitsHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.pb.Remotesync.RemoteSyncCallHistory
import com.rendator.sdk.pb.Remotesync.RemoteSyncItem

fun RemoteSyncItem.toCallLogEntity(sync: SipRemoteSync, settings: Settings, deviceHash: String, revision: Long = 0): CallLogEntity {
    val sdkType = sync.GetCallHistoryTypeHelper(state)
    var callType = fromSdkCallType(sdkType)

    // An incoming call whose primary device hash differs from this device's hash is stored as
    // completed elsewhere.
    if (deviceHash != callHistory.primaryDeviceHash && callType == CallType.INCOMING) {
        callType = CallType.COMPLETED_ELSEWHERE
    }

    val number: String
    val remoteHost: String

    when (callType) {
        CallType.CONFERENCE,
        CallType.CONFERENCE_HOSTED -> {
            number = callHistory.associatedUri
            remoteHost = ""
        }
        CallType.OUTGOING -> {
            // For example, to "sip:1234@host:5060" gives "1234". A bare "1234" stays "1234"
            // because substringAfter returns the whole string when ':' is absent. An empty result
            // falls back to the raw to string.
            number = to.substringBefore('@').substringAfter(':').ifEmpty { to }
            remoteHost = if (to.contains('@')) {
                // For "sip:1234@host:5060", substringBeforeLast strips the port and leaves "host".
                // When to has no '@', the host is taken from from instead.
                to.substringAfter('@').substringBeforeLast(':')
            } else {
                from.substringAfter('@').substringBeforeLast(':')
            }
        }
        else -> {
            // For example, from "sip:555@host:5060" yields number "555" and host "host".
            number = from.substringAfter(':').substringBefore('@')
            remoteHost = from.substringAfter('@').substringBeforeLast(':')
        }
    }

    // The account is matched by user@domain against the item's account with its scheme removed.
    // With no match, the entity gets accountId -1 and empty username and domain.
    val sipAccounts = BriaGraph.accounts.getAccount { it.type == EAccountType.Sip && it.getUserAtDomain() == this.account.substringAfter(':') }
    val alias = if (callType == CallType.FORWARDED) {
        callHistory.associatedNumber
    } else {
        ""
    }

    return CallLogEntity(
            number = number,
            callType = callType,
            date = clientTimestamp ,
            durationSeconds = callHistory.callDuration,
            provisioningUser = settings.getStr(ESetting.ProvisioningUsername),
            accountId = sipAccounts?.id ?: -1,
            accountUsername = sipAccounts?.getStr(EAccountSetting.UserName) ?: "",
            accountDomain = sipAccounts?.getStr(EAccountSetting.Domain) ?: "",
            remoteDomain = remoteHost,
            remoteName = callHistory.remoteName.ifEmpty { number },
            forwardedTo = alias,
            hostedCollab = (callType == CallType.CONFERENCE_HOSTED),
            unread = !itemRead,
            uniqueId = this.uniqueID,
            serverId = this.serverID,
            syncRevision = revision,
            deviceName = callHistory.primaryDeviceName,
            deleted = itemDeleted,
    )
}

fun CallLogEntity.toRemoteSyncItem(helper: CallHistoryBitsHelper, timeDelta: Long): RemoteSyncItem{
    val item = RemoteSyncItem()
    // The stored date is shifted by timeDelta here, while toCallLogEntity copies clientTimestamp
    // back unchanged.
    item.clientTimestamp = date + timeDelta
    item.itemRead = !unread
    item.itemDeleted = false
    item.uniqueID = ""
    item.clientID = id.toString()
    item.itemType = 3 // call history item
    // Each helper call takes the current state and returns it with more bits set, so the second
    // call builds on the result of the first.
    item.state = helper.setCallHistoryTypeBitsHelper(toSdkCallType(callType), item.state)
    item.state = helper.setCallFeatureUtilizationBitsHelper(utilizationStateFromCallType(this), item.state)

    val history = RemoteSyncCallHistory()
    history.callDuration = durationSeconds
    history.statusCode = 0
    history.remoteName = remoteName
    item.callHistory = history

    if (setOf(CallType.CONFERENCE_HOSTED, CallType.CONFERENCE).contains(callType)) {
        item.account = "sip:conference@vccs"
        item.callHistory.associatedUri = number
        item.from = "conference"
        item.callHistory.associatedNumber = accountUsername
        item.to = accountUsername
        item.callHistory.remoteName = remoteName
    } else {
        item.account = "sip:${accountUsername}@${accountDomain}"
        if (callType == CallType.OUTGOING) {
            // A same-domain outgoing target is stored as the bare number, otherwise as
            // number@domain. toCallLogEntity later splits this back apart.
            item.to = if (remoteDomain == accountDomain) number else "$number@$remoteDomain"
            item.from = item.account
            item.source = 1
        } else {
            item.to = item.account
            // Only the part of remoteDomain before any ':' is used as the host.
            item.from = "sip:$number@${remoteDomain.substringBefore(':')}"
            item.source = 0
        }
        if (callType == CallType.FORWARDED) {
            item.callHistory.associatedNumber = forwardedTo
        }
    }

    return item
}
