/*
 * Turns a finished call's CallData, or a missed-call SIP URI, into a CallLogEntity by deriving the
 * call type, number, duration, account, domains and recording file name. generateCallLogEntity
 * classifies the call first, because the type decides which account is used and where the account
 * username comes from. It then fills each field through a private helper. Building an entity can
 * stop an active call recording and rename its temp file, using an id predicted from the
 * repository. The debug generators reuse the same builder on a one-second Rx interval and store
 * each result through CallLogRepo.
 */
package com.lanvino.common.controller.phone

import android.annotation.SuppressLint
import android.content.Context

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.repository.CallLogRepo
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sip.EStandardSipStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.sip.SipUri

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit
import java.util.StringTokenizer

class CallLogHelper(
    private val context: Context,
    private val settings: ISettingsReader<ESetting>,
    private val accounts: IAccounts,
    private val callLogApi: CallLogRepo,
    private val collaborationController: CollaborationController,
    private val phoneController: PhoneController) {
    @Suppress("NestedBlockDepth")
    fun generateCallLogEntity(callData: CallData): CallLogEntity {
        // The type must be known before the account lookup, because hosted conferences ignore the
        // call's own account nickname.
        val type = getCallType(callData)

        val account: Account?
        if (type == CallType.CONFERENCE_HOSTED) {
            account = accounts.primaryAccount
        } else {
            account = getAccount(callData)
        }

        return CallLogEntity(
            number = getNumber(callData),
            callType = type,
            date = callData.callStartTimestamp,
            durationSeconds = getDurationSeconds(callData),
            provisioningUser = getProvisioningUser(),
            accountId = account?.id ?: -1,
            accountUsername = if (type == CallType.CONFERENCE_HOSTED
                || type == CallType.CONFERENCE
            ) {
                // For both conference types the username column holds the monitored conference's
                // bridge SIP address, or is empty if no conference is monitored.
                BriaGraph.collaborationController.monitoredConference?.bridgeSip ?: ""
            } else {
                account?.getStr(EAccountSetting.UserName) ?: ""
            },
            accountDomain = account?.getStr(EAccountSetting.Domain) ?: "",
            remoteDomain = getRemoteDomain(callData),
            remoteName = callData.remoteSipDisplayName,
            recordFileName = getRecordFileName(callData),
            forwardedTo = callData.forwardTo ?: "",
            hostedCollab = callData.isHostedCollab,
            videoCall = callData.wasVideoActive,
            unread = type == CallType.MISSED || type == CallType.BLOCKED
        )
    }

    /**
     * Missed entries built from a URI carry the current time as their date and are always unread.
     */
    fun generateMissedCallLogEntity(accountData: AccountData, missedCallFromUri: String?): CallLogEntity {
        val sipUri = SipUri.parseSipContact(missedCallFromUri)
        return CallLogEntity(
            number = sipUri.userName,
            callType = CallType.MISSED,
            date = System.currentTimeMillis(),
            provisioningUser = getProvisioningUser(),
            accountId = accountData.id,
            accountUsername = accountData.getStr(EAccountSetting.UserName) ?: "",
            accountDomain = accountData.getStr(EAccountSetting.Domain) ?: "",
            remoteDomain = sipUri.domain,
            remoteName = sipUri.displayName,
            unread = true
        )
    }

    private fun isVoiceMail(callData: CallData): Boolean {
        return callData.isVoiceMail(context)
    }

    /**
     * Time counts only once the call was answered and then disconnected later; anything else gives
     * 0. Integer division truncates, so answer 10000 and disconnect 12999 give 2999 ms, which
     * becomes 2 seconds.
     */
    private fun getDurationSeconds(callData: CallData): Int {
        val duration = if (callData.callAnswerTimestamp > 0 &&
            callData.callDisconnectTimestamp > callData.callAnswerTimestamp
        ) {
            callData.callDisconnectTimestamp - callData.callAnswerTimestamp
        } else {
            0
        }
        return (duration / 1000).toInt()
    }

    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    private fun getCallType(callData: CallData): CallType {
        if (!callData.forwardTo.isNullOrBlank()) {
            return CallType.FORWARDED
        }

        // direction 0 is an outgoing call
        return if (callData.direction == 0) {
            when {
                callData.isVccsCall && callData.isHostedCollab -> CallType.CONFERENCE_HOSTED
                callData.isVccsCall && !callData.isHostedCollab -> CallType.CONFERENCE
                isVoiceMail(callData) -> CallType.VOICE_MAIL
                else -> CallType.OUTGOING
            }
        } else {
            val duration = getDurationSeconds(callData)
            // An unanswered incoming call, for example with duration 0 and no redirect, starts as
            // MISSED. A redirect alone keeps it INCOMING.
            var type = if (duration > 0 || callData.callRedirected) {
                CallType.INCOMING
            } else {
                CallType.MISSED
            }

            when (callData.statusCode) {
                // A busy-here status counts as missed only when the call was cancelled.
                EStandardSipStatus.SC_BUSY_HERE.code -> if (callData.callCancelled) type = CallType.MISSED
                // With zero duration these statuses force MISSED, even when callRedirected had
                // made the call INCOMING above.
                EStandardSipStatus.SC_REQUEST_TERMINATED.code, EStandardSipStatus.SC_MOVED_TEMPORARILY.code ->
                    if (duration <= 0) type = CallType.MISSED
            }

            if (callData.isSuppressMissedCall) type = CallType.INCOMING
            if (callData.isBlocked) type = CallType.BLOCKED

            // The status text must match this exact reason string, quotes included, to be classed
            // as completed elsewhere.
            if (callData.statusCode == EStandardSipStatus.SC_OK.code &&
                callData.statusText == "SIP;cause=200;text=\"Call completed elsewhere\""
            ) {
                type = CallType.COMPLETED_ELSEWHERE
            }

            type
        }
    }

    private fun getRemoteExtension(callData: CallData): String {
        // The cases are checked in order: the collaboration URL for VCCS calls, then user with
        // domain when both settings are on, then the un-dialplanned user for outgoing calls.
        // Otherwise the domain is parsed from the remote URI.
        return when {
            callData.isVccsCall -> callData.collabUrl ?: ""
            settings.getBool(ESetting.FeatureGenband) &&
                settings.getBool(ESetting.ShowUriDomain) ->
                callData.getRemoteUserWithDomain()
            callData.direction == 0 -> callData.remoteUserNoDialPlanApplied
            else -> {
                val remoteDomain = if (callData.remoteUri.contains("@")) {
                    // The text after the first '@' is taken as the server domain. A trailing '>'
                    // from an angle-bracketed URI is cut off, while any port is kept at this step.
                    val tmp = StringTokenizer(callData.remoteUri, "@")
                    tmp.nextToken()
                    val serverDomain = tmp.nextToken()

                    if (serverDomain.endsWith(">")) {
                        val end = serverDomain.length - 1
                        serverDomain.substring(0, end)
                    } else {
                        serverDomain
                    }
                } else {
                    null
                }

                // The primary account is fetched only when a domain was found.
                val primaryAccount = if (remoteDomain != null) accounts.primaryAccount else null
                if (remoteDomain != null && primaryAccount != null) {
                    val domain = primaryAccount.getStr(EAccountSetting.Domain)
                    // The domains are compared case-insensitively, with the port removed from the
                    // remote side. A different domain, outside that brand, keeps the address in
                    // user@domain form; otherwise the bare user is shown.
                    if (!domain.equals(SipAddressUtils.removePort(remoteDomain), true) &&
                        !Utils.Brands.isPhytterBrand(context)
                    ) {
                        SipAddressUtils.getAddress(callData.remoteUser, remoteDomain)
                    } else {
                        callData.remoteUser
                    }
                } else {
                    callData.remoteUser
                }
            }
        }
    }

    /**
     * VCCS calls log their collaboration URL. Other calls log the remote user with any domain
     * stripped, using the pre-dial-plan value for outgoing calls so the stored number is what was
     * entered.
     */
    private fun getNumber(callData: CallData): String {
        if (callData.isVccsCall) {
            return callData.collabUrl ?: ""
        }
        val extension = (
            if (callData.direction == 0) {
                callData.remoteUserNoDialPlanApplied
            } else {
                callData.remoteUser
            }
            ) ?: ""
        // Call logs shouldn't have domain in it, only the username
        return SipAddressUtils.removeDomain(extension)
    }

    @Suppress("UnsafeCallOnNullableType")
    private fun getRemoteDomain(callData: CallData): String {
        return if (callData.remoteDomain.isNotBlank()) {
            // The username is the text between the first ':' and the first '@' of the URI, so
            // "sip:anonymous@…" yields "anonymous".
            val isAnonymousUserName = callData.remoteUri
                .substringBefore('@') // username + main schemas
                .substringAfter(':') == "anonymous"
            // An anonymous username in an address that the validator does not treat as anonymous
            // is stored with the "anonymous.invalid" domain.
            if (!Validator.isAnonymousAddress(callData.remoteUri) && isAnonymousUserName) {
                "anonymous.invalid"
            } else {
                callData.remoteDomain
            }
        } else {
            // With no remote domain on the call, the domain is parsed from the URI after every '>'
            // is removed; a null URI becomes an empty string.
            SipAddressUtils.getDomain(callData.remoteUri?.replace(">", "") ?: "")
        }
    }

    private fun getAccount(callData: CallData): Account? {
        return accounts.getAccountByNickname(callData.accountNickname)
    }

    /**
     * The provisioning username is recorded only when the provisioning feature is on; otherwise it
     * is empty.
     */
    private fun getProvisioningUser(): String {
        return if (settings.getBool(ESetting.FeatureProvisioning)) {
            settings.getStr(ESetting.ProvisioningUsername)
        } else {
            ""
        }
    }

    private fun getRecordFileName(callData: CallData): String {
        // This has a side effect: when recording is on and the call is part of an active
        // recording, the recording is stopped here, during entity creation.
        if (phoneController.callRecordingEnabled()) {
            val partOfActiveCallRecording = phoneController.stackManager?.callManager?.isPartOfActiveCallRecording(
                callData.callId
            ) ?: false
            val recordStopped = partOfActiveCallRecording &&
                phoneController.stackManager?.callManager?.stopCallRecording(callData.callId) ?: false

            if (recordStopped) {
                // This blocks until the repository's first emission, defaulting to an empty list.
                // The next id is the highest stored id plus one, or 1 when empty; for example, ids
                // 4 and 7 give 8.
                val callLogId = callLogApi.getAll().blockingFirst(mutableListOf())
                    .maxByOrNull { it.id }?.id?.toInt()?.plus(1) ?: 1
                val fileName = RecordingUtils.getFileNameFromCallLogId(callLogId)
                // The name is returned only if the temp file for this call was renamed; otherwise
                // the entry gets an empty file name.
                if (RecordingUtils.renameTempFile(context, callData.callId, fileName)) {
                    return fileName
                }
            }
        }
        return ""
    }

    fun generateCallLogEntity_test_1group(callData: CallData, generateCount: Int): Disposable {
        Log.d(TAG, "Generate 1000 records with the same numbers to show it as one group with 1000 sub-items")

        // Each generated entry gets the tick index as both its number and its remote name, so
        // every entry has a distinct number, and its date moves forward one second per index.
        return generatorWrapper(callData, generateCount) { entity, index ->
            entity.apply {
                remoteName = index.toString()
                number = index.toString()
                date = entity.date.plus(index * 1_000)
            }
        }
    }

    fun generateCallLogEntity_test_group1(callData: CallData, generateCount: Int): Disposable {
        Log.d(TAG, "Generate records with the unique numbers to show it as groups with 1 sub-item (for each second entry the number will be changed)")
        // Only even indices have their number changed, to "<index>_<original>", for example
        // "0_<original>" at index 0. Odd ones keep the call's number.
        return generatorWrapper(callData, generateCount) { entity, index ->
            entity.apply {
                date = entity.date.plus(index * 1_000)
                if (index.toInt() % 2 == 0) {
                    number = "${index}_${entity.number}"
                }
            }
        }
    }

    fun generateCallLogEntity_test_group1_missed(callData: CallData, generateCount: Int) {
        Log.d(TAG, "Generate records with the unique numbers to show it as groups with 1 sub-item (for each second entry the call type set as missed)")
        // This is the same as the previous generator, but even indices also become MISSED. The
        // Disposable is not returned, so the caller cannot cancel it.
        generatorWrapper(callData, generateCount) { entity, index ->
            entity.apply {
                date = entity.date.plus(index * 1_000)
                if (index.toInt() % 2 == 0) {
                    number = "${index}_${entity.number}"
                    callType = CallType.MISSED
                }
            }
        }
    }

    // Stores one generated entry per second, each adjusted by the mapper
    @SuppressLint("RxDefaultScheduler")
    private fun generatorWrapper(
        callData: CallData,
        itemsToGenerate: Int,
        mapper: (CallLogEntity, Long) -> CallLogEntity
    ): Disposable {
        // The interval emits 0, 1, 2… once per second, by default on RxJava's computation
        // scheduler, and take stops it after itemsToGenerate ticks. Each tick rebuilds the entity
        // from the same callData, so the recording check and id lookup run again every time.
        return Observable.interval(1, TimeUnit.SECONDS)
            .take(itemsToGenerate.toLong())
            .map {
                val entity = generateCallLogEntity(callData)
                mapper.invoke(entity, it)
            }
            .flatMap { callLogApi.put(it).toObservable() }
            .subscribe({
                Log.d(TAG, "All call logs successfully added")
            }) {
                CrashInDebug.with(TAG, it)
            }
    }

    companion object {
        /**
         * This tag labels the log and crash reports from the debug generators.
         */
        private const val TAG = "CallLogHelper"
    }
}
