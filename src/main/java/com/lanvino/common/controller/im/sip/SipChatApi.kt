/*
 * Connects the SDK's SIP instant-message callbacks to the app's IM store. An incoming message must
 * be plain text or HTML and must belong to an account with IM presence or SMS enabled. It is then
 * classed as SIP IM or SMS by resolveChatType, attached to a conversation found or created by
 * putConversation, and saved through imData. sendMessage sends through SipInstantMessageApi and
 * records each stored outgoing message's external id in mOutgoingMessages, keyed by the SDK
 * message object; the success and failure callbacks look up that id, update the stored status and
 * remove the entry. Remote composing events are handled on the executor and passed to
 * isComposingSource, and setComposingMessage sends the local typing state back out.
 */
package com.lanvino.common.controller.im.sip

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.dumpToString
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.im.SdkStringCutter
import com.rendator.sdk.SipAccount
import com.rendator.sdk.SipInstantMessage
import com.rendator.sdk.SipInstantMessageApi
import com.rendator.sdk.handler.SipInstantMessageHandler
import com.rendator.sdk.pb.Account.SipHeader
import com.rendator.sdk.pb.Im.ImEvents.IncomingInstantMessageEvent
import com.rendator.sdk.pb.Im.ImEvents.IsComposingMessageEvent
import com.rendator.sdk.pb.Im.ImEvents.IsComposingMessageFailureEvent
import com.rendator.sdk.pb.Im.ImEvents.IsComposingMessageSuccessEvent
import com.rendator.sdk.pb.Im.ImEvents.OutgoingInstantMessageFailureEvent
import com.rendator.sdk.pb.Im.ImEvents.OutgoingInstantMessageSuccessEvent

import java.util.Date
import java.util.concurrent.Executor

/**
 * Registered with the SDK as a SipInstantMessageHandler, so the on* methods below are called by
 * the SDK while sendMessage, startNewConversation and setComposingMessage are called by the app.
 */
class SipChatApi(private val mChatApi: ChatApi,
                  private val mSettingsCtrl: ISettingsReader<ESetting>,
                  private val mAccounts: IAccounts,
                  private val imData: ImData,
                  private val executor: Executor,
                  private val isComposingSource: IsComposingSource) :
        SipInstantMessageHandler {

    companion object {
        private const val TAG = "SipChatApi"
        /**
         * Largest chunk size passed to SdkStringCutter.splitWithMaxSize when an SMS is sent on an
         * account with SplitSMS set.
         */
        const val SMS_MAX_MESSAGE = 160
    }

    /**
     * Filled only in sendMessage, and only for the first participant's copy of each chunk; emptied
     * one entry at a time by the outgoing success and failure callbacks, so delivery events for
     * other participants' copies hit the error log branch.
     */
    private val mOutgoingMessages = HashMap<SipInstantMessage, String>() // sent message -> external id

    private val mSipCache = HashMap<String, String>()

    /**
     * Check if the ImPresence feature is enabled globally and for the given account.
     * @param acc the account to check for ImPresence
     * @return bool flag
     */
    private fun isImPresenceEnabled(acc: Account): Boolean {
        // Both the global switch and the account's own switch must be on; either one off disables
        // IM presence for that account.
        return mSettingsCtrl.getBool(ESetting.ImPresence) && acc.getBool(EAccountSetting.IsIMPresence)
    }

    /**
     * Check if the SMS feature is enabled globally and for the given account.
     * @param acc the account to check for SMS
     * @return bool flag
     */
    private fun isSmsEnabled(acc: Account): Boolean {
        // Same two-level rule as isImPresenceEnabled, applied to the SMS settings.
        return mSettingsCtrl.getBool(ESetting.Sms) && acc.getBool(EAccountSetting.IsSMS)
    }

    /**
     * Handle incoming IMs.
     *
     * @param im the message
     * @param evt the event
     */
    override fun onIncomingInstantMessageEvent(im: SipInstantMessage, evt: IncomingInstantMessageEvent) {
        Log.i(TAG, "onIncomingInstantMessageEvent " + evt.messageType)
        // Any other MIME type returns before the account lookup and before acceptIncoming, so such
        // a message is neither accepted nor stored.
        if (evt.mimeType != "text/plain" && evt.mimeType != "text/html") {
            return
        }

        val account = mAccounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(im.api.account))
        if (account == null) {
            Log.e(TAG, "onIncomingInstantMessageEvent error, account is null!")
            return
        }

        // With both features off the message is dropped; with at least one on, resolveChatType
        // decides which conversation type receives it.
        if (!isImPresenceEnabled(account) && !isSmsEnabled(account)) {
            return
        }

        // Resolve message type based on available information.
        val type = resolveChatType(evt.messageType, account, evt.nonStandardHeaders)
        // The sender address is stripped of its SIP form and normalised so that it can match the
        // address part of stored buddy keys.
        val remoteAddress = parseRemoteAddress(evt.from.address, account)
        // This id becomes the stored message's external id.
        val uniqueId = ImpsUtils.getSipMsgUniqueId(im)
        // Reached only after the MIME, account and feature checks pass; it also runs for messages
        // that the duplicate check below then discards.
        im.acceptIncoming()

        // Store the message.
        val remoteKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, getUserAtDomain(account), remoteAddress)
        val participants = ParticipantsSet(listOf(Participant(remoteKey)))
        // The lookup uses the resolved type as well, so the same remote address can have one SIP
        // conversation and a separate SMS conversation.
        val conversation = putConversation(account, participants, evt.from.displayName, type.typeId)
        val content = ImHelper.processIncomingMessage(evt.content, evt.mimeType)
        val currentTimeMs = Date().time
        val instantMessageData = InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation.id)
                .setRemoteAddress(remoteAddress)
                .setStatus(10)
                .setMessage(content)
                .setExternalId(uniqueId)
                .setTime(currentTimeMs)
                .setModTime(currentTimeMs).createInstantMessageData()

        // Only the most recently added message is compared, so a repeat that arrives after some
        // other message is stored again.
        if (ImHelper.isDuplicate(instantMessageData, imData.getLastAddedMessage())) {
            Log.d(TAG, "Skipping duplicate message")
            return
        }

        imData.addMessage(instantMessageData)
    }

    /**
     * Non-Genband path: after unSipify, extra text is removed from the address and then the port
     * is removed from its domain; the Genband path only maps an IP to the account's domain.
     */
    private fun parseRemoteAddress(rawAddress: String, account: Account): String {
        var remoteAddr = SipAddressUtils.unSipify(rawAddress)

        return if (mSettingsCtrl.getBool(ESetting.FeatureGenband)) {
            FriendUtils.replaceIpWithDomain(remoteAddr, account)
        } else {
            remoteAddr = ImpsUtils.removeExtraStrFromAddress(remoteAddr)
            ImpsUtils.removePortFromDomain(remoteAddr)
        }
    }

    /**
     * Resolves incoming instant message type.
     *
     * @param msgType the SIP IM msgType
     * @param account the account
     * @return the ChatType that is supposed to handle this message
     */
    fun resolveChatType(msgType: String, account: Account, nonStandardHeaders: List<SipHeader>): ChatType {
        Log.d(TAG, "msgType: $msgType headers: ${dumpToString(nonStandardHeaders)}")

        // If SMS is disabled, we must treat it as an IM.
        if (!isSmsEnabled(account)) {
            Log.d(TAG, "SMS is not enabled, we must treat the message as SIP IM.")
            return ChatType.SIP;
        }

        // If IM is disabled, we must treat it as an SMS.
        if (!isImPresenceEnabled(account)) {
            Log.d(TAG, "IM is not enabled, we must treat the message as SMS.")
            return ChatType.SMS;
        }

        // If it has any of the required headers, it should be sent as SMS.
        val supportedCustomSmsHeaders = mSettingsCtrl.getList<String>(ESetting.CustomSMSHeaders, String::class.java)
        Log.d(TAG, "${supportedCustomSmsHeaders.size.toString()} supported custom SMS headers.")
        val messageHeaders = nonStandardHeaders.map { it.header }
        Log.d(TAG, "${messageHeaders.size.toString()} headers in message.")
        messageHeaders.forEach {
            for (header in supportedCustomSmsHeaders) {
                // Case-insensitive substring test of the header name: a configured entry "x-sms"
                // matches a header named "X-SMS-Type".
                if (it.contains(header, true)) {
                    Log.d(TAG, "Matched $it.")
                    return ChatType.SMS
                }
            }
        }

        // Exact, case-sensitive comparisons; "sms" or any unknown value falls through to the SIP
        // fallback.
        if (msgType == "SMS" || msgType == "MMS") {
            Log.d(TAG, "Resolving as SMS based on message type: $msgType.")
            return ChatType.SMS
        } else if (msgType == "IM") {
            Log.d(TAG, "Resolving as IM based on message type: $msgType.")
            return ChatType.SIP
        }

        Log.d(TAG, "Resolving as IM as final fallback.")
        return ChatType.SIP
    }

    /**
     * Handle delivery confirmations.
     */
    override fun onOutgoingInstantMessageSuccessEvent(im: SipInstantMessage, evt: OutgoingInstantMessageSuccessEvent) {
        Log.i(TAG, "onOutgoingInstantMessageSuccessEvent" + evt.signalingResponseText)
        if (mOutgoingMessages.containsKey(im)) {
            val uniqueId = mOutgoingMessages[im]
            if (uniqueId != null) {
                val instantMessageData = imData.getMessageByExternalId(uniqueId)
                if (instantMessageData != null) {
                    instantMessageData.setStatus(2)
                    imData.updateMessage(instantMessageData)
                }
            }

            mOutgoingMessages.remove(im)
        } else {
            Log.e(TAG, "outgoing message is not in outgoing messages! ")
        }
    }

    /**
     * Reports the failure through mChatApi first, then stores status 3 together with the signaling
     * status code as the message error, and stops tracking the message.
     */
    override fun onOutgoingInstantMessageFailureEvent(im: SipInstantMessage, evt: OutgoingInstantMessageFailureEvent) {
        Log.i(TAG, "onOutgoingInstantMessageFailureEvent code: " + evt.signalingStatusCode + " text: " + evt.signalingResponseText)
        if (mOutgoingMessages.containsKey(im)) {
            val uniqueId = mOutgoingMessages[im]
            if (uniqueId != null) {
                val instantMessageData = imData.getMessageByExternalId(uniqueId)
                if (instantMessageData != null) {
                    mChatApi.fireOnMessageDeliveryFailed(evt.signalingStatusCode,
                            evt.signalingResponseText, instantMessageData.conversationId)
                    instantMessageData.setStatus(3)
                    instantMessageData.error = evt.signalingStatusCode
                    imData.updateMessage(instantMessageData)
                }
            }

            mOutgoingMessages.remove(im)
        } else {
            Log.e(TAG, "outgoing message is not in outgoing messages! " + evt.signalingResponseText)
        }
    }

    override fun onIsComposingMessageEvent(im: SipInstantMessage, evt: IsComposingMessageEvent) {
        // Runs on the executor, so the account and conversation lookups happen outside the SDK
        // callback.
        executor.execute {
            Log.d(TAG, "Composing: " + evt.isComposingMessageState)
            val account = mAccounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(im.api.account))

            if (account == null) {
                Log.w(TAG, "Account not found: " + im.api.account.handle())
                return@execute
            }

            val user = ImpsUtils.getUserAtDomainForAccount(account)

            // Only IM-presence accounts are handled, and only SIP-type conversations are searched,
            // so SMS conversations never get a composing indicator.
            if (isImPresenceEnabled(account)) {
                val cleanAddress = ImpsUtils.cleanupUri(evt.from.address)
                val remoteKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, user, cleanAddress)
                val conversationId = imData.getConversationByRemoteKeyAndType(remoteKey,
                        ChatType.SIP.typeId)?.id

                // No conversation is created here; composing state from a remote address with no
                // existing conversation is ignored.
                if (conversationId != null) {
                    // state 2 means the remote side is composing
                    isComposingSource.setIsComposing(
                            conversationId, evt.isComposingMessageState == 2)
                }
            }
        }
    }

    /**
     * Delivery results of our own composing notifications are only logged.
     */
    override fun onIsComposingMessageSuccessEvent(sipInstantMessage: SipInstantMessage,
                                                  event: IsComposingMessageSuccessEvent) {
        Log.d(TAG, "onIsComposingMessageSuccessEvent: " + sipInstantMessage.handle())
    }

    override fun onIsComposingMessageFailureEvent(sipInstantMessage: SipInstantMessage,
                                                  event: IsComposingMessageFailureEvent) {
        Log.d(TAG, "onIsComposingMessageFailureEvent: " + sipInstantMessage.handle())
    }

    /**
     * Returns the conversation for the given participants set, creating it if it doesn't exist.
     */
    private fun putConversation(account: Account,
                                participantsSet: ParticipantsSet,
                                displayName: String?,
                                type: Int): ImConversationData {

        val user = getUserAtDomain(account)
        val remoteKey = participantsSet.getSerializedParticipantKeys()
        var conversation = imData.getConversationByRemoteKeyAndType(remoteKey, type)

        if (conversation == null) {
            val participants = participantsSet.list
            val firstParticipant = if (participants.isEmpty()) null else participants.get(0)
            val buddyInfo = if (firstParticipant == null) null else firstParticipant.buddy
            // Name order: the first participant's buddy display name, then the caller's name, then
            // an empty string.
            val buddyDisplayName = buddyInfo?.displayName ?: displayName
            // The account id is stored as the account's user@domain; setComposingMessage splits it
            // again to find the account.
            conversation = ImConversationData.ImConversationDataBuilder()
                    .setAccountId(user)
                    .setDisplayName(buddyDisplayName ?: "")
                    .setModTime(Date().time)
                    .setType(type)
                    .setParticipants(remoteKey)
                    .setRemoteKey(remoteKey).createImConversationData()
            // Added through the blocking call before the conversation is returned, so callers can
            // use it as soon as this returns.
            imData.addConversationBlocking(conversation)
        }

        return conversation
    }

    /**
     * Sends instant message.
     *
     * @param participants the participants
     * @param account      the account
     * @param sipAccount   the SDK sip account
     * @param message      the message
     * @param type         the type (IM or SMS)
     */
    fun sendMessage(participants: ParticipantsSet,
                    account: Account,
                    sipAccount: SipAccount?,
                    message: String,
                    type: ChatType) {

        // A null SDK account or a missing IM API ends the call after logging, without sending or
        // storing anything.
        if (sipAccount == null) {
            Log.e(TAG, "Unexpected case - SipAccount is null")
            return
        }

        val api = SipInstantMessageApi.get(sipAccount)

        if (api == null) {
            Log.e(TAG, "Unexpected case - Instant message API is null")
            return
        }

        var queue = listOf(message)

        // Splitting applies only to SMS on accounts with SplitSMS set; IM text and unsplit SMS go
        // out as one message of any length.
        if (type == ChatType.SMS && account.getBool(EAccountSetting.SplitSMS)) {
            queue = SdkStringCutter.splitWithMaxSize(message, SMS_MAX_MESSAGE)
        }

        if (queue.isEmpty()) {
            Log.e(TAG, "Unexpected case - nothing to send.")
            return
        }

        for (msg in queue) {
            val msgType = if (type == ChatType.SMS) "SMS" else "IM"
            var first = true

            for (participant in participants) {
                // The non-null assertion throws if a participant key yields no IM address, which
                // aborts the remaining sends.
                val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.getKey())!!
                val instMsg = api.sendMessage(SipAddressUtils.sipify(remoteAddress), msg, 1, msgType)

                // Only the first participant's copy is stored locally.
                if (first) {
                    var remote = BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.getKey())!!

                    // A bare user name gets the SDK account's configured domain appended, so the
                    // stored remote address is always in user@domain form.
                    if (!remote.contains("@")) {
                        remote += "@" + sipAccount.settings.domain
                    }

                    // The same id is both the map value and the stored external id, which is how
                    // the delivery callbacks find this message again.
                    val uniqueId = ImpsUtils.getSipMsgUniqueId(instMsg)

                    mOutgoingMessages[instMsg] = uniqueId
                    val date = Date()
                    // Called once per chunk; after the first chunk it finds the conversation
                    // created earlier rather than making a new one.
                    val conversation = putConversation(account, participants, "", type.typeId)
                    val message = InstantMessageData.InstantMessageDataBuilder()
                            .setMessage(msg)
                            .setConversationId(conversation.id)
                            .setStatus(1)
                            .setTime(date.time)
                            .setModTime(date.time)
                            .setRemoteAddress(remote)
                            .setExternalId(uniqueId)
                            .createInstantMessageData()

                    imData.addMessage(message)
                    first = false
                }
            }
        }

        Log.d(TAG, "Message sent.")
    }

    /**
     * Start new conversation.
     *
     * @param participantsSet the participants
     * @param account         the account
     * @param type            the type
     * @return the result holding the conversation
     */
    fun startNewConversation(participantsSet: ParticipantsSet,
                             account: Account,
                             type: ChatType): ChatParserResult {

        return ChatParserResult(null,
                putConversation(account, participantsSet, "", type.typeId))
    }

    /**
     * Sends our typing state to the conversation's remote address. It does nothing when the
     * conversation, the matching SIP account, its SDK account or the parsed address is missing.
     */
    fun setComposingMessage(conversationId: Long, isTyping: Boolean) {
        val conversation = imData.getConversationById(conversationId)

        if (conversation != null) {
            // Splits the user@domain stored by putConversation to rebuild the account filter for a
            // SIP account.
            val userName = ImpsUtils.removeDomainFromAddress(conversation.accountId)
            val domain = ImpsUtils.getDomainFromAddress(conversation.accountId)

            val filter = AccountsFilter.USER_AND_DOMAIN(userName, domain, EAccountType.Sip)
            val account = mAccounts.getAccount(filter)

            if (account != null) {
                val sipAccount = account.sdkSipAccount

                if (sipAccount != null) {
                    val api = SipInstantMessageApi.get(sipAccount)

                    // The conversation's stored participants string is parsed as a buddy key to
                    // get the address to notify.
                    val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.participants)

                    if (remoteAddress != null) {
                        // The same value is passed in both of the last two positions: one value
                        // while typing and zero when not.
                        api.sendComposingMessage(SipAddressUtils.sipify(remoteAddress), 1, if (isTyping) 0xf else 0, if (isTyping) 0xf else 0);
                    }
                }
            }
        }
    }

    fun destroy() {
        mSipCache.clear()
    }
}
