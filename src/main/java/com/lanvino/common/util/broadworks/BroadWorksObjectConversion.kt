package com.lanvino.common.util.broadworks

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.settings.EAccountSetting
import java.util.concurrent.ConcurrentHashMap

/** Turns XSI answers into the app's directory users and call log entries. */
object BroadWorksObjectConversion {

    @JvmStatic
    fun toDataObjects(enterprise: BroadWorksEnterprise): List<BWContactDataObject> =
        enterprise.entries.map {
            BWContactDataObject(
                it["userId"] ?: "",
                it["firstName"] ?: "",
                it["lastName"] ?: "",
                it["displayName"] ?: "",
                it["groupId"] ?: "",
                it["number"] ?: "",
                it["extension"] ?: "",
                it["mobile"] ?: "",
                it["emailAddress"] ?: "",
                it["department"] ?: "",
                it["title"] ?: "",
                it["impId"] ?: ""
            )
        }

    /**
     * The entries as call log entities of the account, keyed by their id. The id is derived from
     * the kind and the server's call log id, so it stays the same across reloads.
     */
    @JvmStatic
    fun toCallLogEntityMap(callLogs: BroadWorksCallLogs, account: Account): ConcurrentHashMap<Long, CallLogEntity> {
        val map = ConcurrentHashMap<Long, CallLogEntity>()
        for (entry in callLogs.entries) {
            val key = "${entry.callType}|${entry.callLogId}|${entry.time}"
            val id = (key.hashCode().toLong() and 0xffffffffL) + 1
            map[id] = CallLogEntity(
                id = id,
                number = entry.phoneNumber,
                callType = entry.callType,
                date = entry.time,
                durationSeconds = entry.durationSeconds,
                accountId = account.id,
                accountUsername = account.getStr(EAccountSetting.UserName) ?: "",
                accountDomain = account.getStr(EAccountSetting.Domain) ?: "",
                remoteName = entry.name,
                externalId = entry.callLogId,
                uniqueId = entry.callLogId
            )
        }
        return map
    }
}
