/*
 * Routes outgoing chat messages, typing notices and file transfers to the XMPP, SIP/SMS, SMS-API
 * or chat-room sub-APIs according to the conversation or account type. It also wires and unwires
 * their SDK handlers as account registration channels change. Before a conversation or room send,
 * a canSendMessages pre-check returns a SendMessageResult code, and that result decides whether
 * the per-type sender is reached at all. The sub-APIs are created as fields and then share the IM
 * executor, ImData and the accounts controller passed in. The extension functions at the end
 * resolve the owning Account for a conversation, a room or a participant set.
 */
package com.lanvino.common.controller.im

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.push.PushChatApi
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.sip.SipChatApi
import com.lanvino.common.controller.im.smsapi.SmsApi
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmpp.XmppChatApi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.PushMessageDispatcher
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.SipInstantMessageApi
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.XmppApiFileTransfer
import com.rendator.sdk.XmppApiMultiUserChat
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.ScheduledExecutorService

/**
 * Construction registers this object as both change and state observer on accounts, so destroy
 * must be called to detach it again.
 */
class ChatApi(context: Context, private val settings: Settings, private val accounts: IAccounts, private val imExecutorService: ScheduledExecutorService, private val imData: ImData,
              private val groupChat: GroupChat,
              private val getString: (Int) -> String, private val isComposingSource: IsComposingSource) : IAccountsChangeObserver, IAccountsStateObserver {

    companion object {
        private const val TAG = "ChatApi"

        const val PARTICIPANT_JOINED_EVENT_ID = "JOINED"

        const val PARTICIPANT_LEFT_EVENT_ID = "LEFT"

        const val PARTICIPANT_LOCAL_INVITED_EVENT_ID = "LOCAL_INVITED"
        const val PARTICIPANT_LOCAL_JOINED_EVENT_ID = "LOCAL_JOINED"
        const val PARTICIPANT_LOCAL_LEFT_EVENT_ID = "LOCAL_LEFT"

        const val PARTICIPANT_ADDED = "ADDED"
        const val PARTICIPANT_REMOVED = "REMOVED"
        const val LOCAL_MESSAGE_SEPARATOR = "|"

        /**
         * Units are not stated here; the idle interval is defined from the refresh interval, so
         * changing the refresh value changes both.
         */
        const val COMPOSING_REFRESH_INTERVAL = 15
        const val COMPOSING_IDLE_INTERVAL = COMPOSING_REFRESH_INTERVAL

        /**
         * Sentinel conversation id; both canSendMessages overloads reject it with result code 1.
         */
        const val INVALID_CONVERSATION_ID = -1L

        /**
         * Held in the companion object, so every ChatApi instance shares one observer list;
         * attach, detach and notify all go through it.
         */
        private val mObservers = SyncObservableDelegate<IChatApiObserver>()

    }

    /**
     * Kotlin initializes properties in declaration order, so all sub-APIs exist before the init
     * block below attaches the account observers that drive accountConnected.
     */
    private val sipChatApi: SipChatApi = SipChatApi(this, settings, accounts, imData, imExecutorService, isComposingSource)
    private val pushChatApi: PushChatApi = PushChatApi(PushMessageDispatcher.observable, imData, imExecutorService)
    private val fileTransferApi = FileTransferApi(context, settings, imExecutorService)
    private val xmppChatApi: XmppChatApi = XmppChatApi(imExecutorService, accounts, isComposingSource)
    val chatRoomApi = ChatRoomApiImpl(this, imData.chatRepo, accounts, groupChat, getString, imExecutorService)

    private val mSmsApi: SmsApi = SmsApi(imData)

    init {
        accounts.attachChangeObserver(this)
        accounts.attachStateObserver(this)
    }


    /**
     * Fire-and-forget send with no result: it returns silently on an empty set, a missing account
     * or an unregistered account. The XMPP and SMS-API paths use only the first participant, while
     * the SIP/SMS path receives the whole set.
     */
    fun sendMessage(participants: ParticipantsSet, message: String, type: ChatType, remoteKey: String) {
        if (!participants.iterator().hasNext()) {
            Log.e(TAG, "Send message Empty buddy list, buddy key is not provided.")
            return
        }

        // Resolves the account from the first participant's key through the extension at the end
        // of the file; a null result skips the send without logging.
        val account: Account? = participants.getAccount(accounts)
        if (account != null) {
            if (account.state != ERegistrationState.Registered) {
                Log.w(TAG, "Account not registered. State: " + account.state)
                return
            }

            val buddyKey = participants.iterator().next()

            Log.d(TAG, "Conversation type: $type")
            if (type == ChatType.XMPP) {
                val sdkXmppAccount = account.sdkXmppAccount
                if (sdkXmppAccount != null) {
                    xmppChatApi.sendMessage(buddyKey, account, sdkXmppAccount, message)
                } else {
                    Log.w(TAG, "SDK account unavailable")
                }
            } else if (account.type === EAccountType.SmsApi) {
                mSmsApi.sendMessage(buddyKey, account, message)
            } else if (type == ChatType.SMS || type == ChatType.SIP) {
                Log.d(TAG, "SIP chat")
                val sdkAccount = account.sdkSipAccount
                if (sdkAccount != null) {
                    sipChatApi.sendMessage(participants, account, sdkAccount, message, type)
                } else {
                    Log.w(TAG, "SDK account unavailable")
                }
            } else {
                // Any other pairing of type and account reaches CrashInDebug and sends nothing.
                CrashInDebug.with(TAG, "Unsupported send.")
            }
        }
    }


    /**
     * Codes used here are 0 for sent, 1 for a missing account or SDK account, and 7 for an empty
     * buddy key; codes 2, 3 and 4 can only come from the pre-check. After a branch completes, the
     * method returns code 0 rather than the pre-check result.
     */
    fun sendMessage(imConversationData: ImConversationData, message: String): SendMessageResult {
        Log.d(TAG, "Sending message...")
        val sendMessageResult = canSendMessages(imConversationData)
        if (!sendMessageResult.isAbleToSent) {
            Log.w(TAG, "Cannot send message: " + sendMessageResult.getErrorMessage(BriaGraph.application))
            return sendMessageResult
        }

        val account = imConversationData.getAccount(accounts)
        if (account != null) {
            Log.d(TAG, "Conversation type: ${imConversationData.type}")

            val type = imConversationData.type

            when (type) {
                ChatType.XMPP.typeId -> {
                    Log.d(TAG, "XMPP")
                    val sdkXmppAccount = account.sdkXmppAccount
                            ?: return SendMessageResult(1)

                    // Only the first key parsed from the stored participants string is used,
                    // because XMPP one-to-one chat has one remote party.
                    val buddyKey = BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants).iterator().next() as String?

                    if (TextUtils.isEmpty(buddyKey)) {
                        Log.w(TAG, "Message not sent. Buddy key is empty.")
                        return SendMessageResult(7)
                    }
                    // The last argument is true only when the pre-check returned code 0 exactly.
                    xmppChatApi.sendMessage(Participant(buddyKey!!), account, sdkXmppAccount, message, null, sendMessageResult.resultCode == 0)
                }

                ChatType.SIP.typeId, ChatType.SMS.typeId -> {
                    Log.d(TAG, "IM or SMS")
                    val sdkAccount = account.sdkSipAccount
                            ?: return SendMessageResult(1)
                    val buddyKeys = ParticipantsSet(imConversationData.participants)
                    if (buddyKeys.isEmpty()) {
                        Log.w(TAG, "Message not sent. Buddy key is empty.")
                        return SendMessageResult(7)
                    }
                    // Maps the stored type id back to the enum; any id that is not SIP is treated
                    // as SMS, since only these two ids reach this branch.
                    sipChatApi.sendMessage(buddyKeys, account, sdkAccount, message, if (imConversationData.type == ChatType.SIP.typeId) ChatType.SIP else ChatType.SMS)
                    Log.d(TAG, "Message sent.")
                }

                ChatType.SMS_API.typeId -> {
                    val buddyKeys = BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants)
                    // Unlike the branches above, this one has no empty-key check before the cast
                    // of the first key.
                    val buddyKey = buddyKeys.iterator().next() as String
                    mSmsApi.sendMessage(Participant(buddyKey), account, message)
                }

                else -> {
                    CrashInDebug.with(TAG, "Unsupported type: " + imConversationData.type)
                }
            }

            return SendMessageResult(0)

        } else {
            return SendMessageResult(1)
        }
    }

    /**
     * The room's account is always looked up as an Xmpp account by its account id. On success the
     * pre-check result is returned, not a fresh code 0.
     */
    fun sendMessage(chatRoom: ChatRoom, message: String): SendMessageResult {
        val sendMessageResult = canSendMessages(chatRoom)
        if (!sendMessageResult.isAbleToSent) {
            Log.w(TAG, "Unable to send message: $sendMessageResult")
            return sendMessageResult
        }

        val account = accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(chatRoom.accountId, EAccountType.Xmpp))
        if (account == null) {
            Log.w(TAG, "Account not found.")
            return SendMessageResult(1)
        }

        val sdkXmppAccount = account.sdkXmppAccount
        if (sdkXmppAccount == null) {
            Log.w(TAG, "SDK Account not found.")
            return SendMessageResult(1)
        }

        Log.d(TAG, "Sending message.")
        chatRoomApi.sendMessage(chatRoom, message, sendMessageResult.resultCode == 0)

        return sendMessageResult
    }

    /**
     * Checks run in this order: conversation id, global feature setting, account present and
     * enabled, registration, then the per-account setting. Codes are 1 for no conversation or
     * account, 4 when the feature is off globally, 2 for an unregistered IM account, and 3 for an
     * unregistered SMS account or a feature disabled on the account.
     */
    private fun canSendMessages(imConversationData: ImConversationData?): SendMessageResult {
        // A null id passes; only an explicit INVALID_CONVERSATION_ID is rejected.
        if (imConversationData == null || (imConversationData.id != null && imConversationData.id == INVALID_CONVERSATION_ID)) {
            return SendMessageResult(1)
        }

        // && binds tighter than ||, so this means (IM with presence off) or (SMS with SMS off).
        if (imConversationData.isImType && !settings.getBool(ESetting.ImPresence) || imConversationData.isSMSType && !settings.getBool(ESetting.Sms)) {
            return SendMessageResult(4)
        }

        val account = imConversationData.getAccount(accounts)
        if (account == null || !account.isEnabled) {
            return SendMessageResult(1)
        }

        if (account.state !== ERegistrationState.Registered) {
            Log.w(TAG, "Account not registered: " + account.stateString)
            return if (imConversationData.isImType) SendMessageResult(2) else SendMessageResult(3)
        }

        // Xmpp accounts skip the IsIMPresence account setting. For example, an IM conversation on
        // a registered Xmpp account passes here even if that setting is false, while the same
        // conversation on a Sip account returns 3.
        if (imConversationData.isImType && account.type !== EAccountType.Xmpp && !account.getBool(EAccountSetting.IsIMPresence) || imConversationData.isSMSType && !account.getBool(EAccountSetting.IsSMS)) {
            return SendMessageResult(3)
        }

        return SendMessageResult(0)
    }

    /**
     * Room variant: it checks only the global ImPresence setting, and an unregistered account
     * always yields 2 because rooms are IM only.
     */
    private fun canSendMessages(chatRoom: ChatRoom?): SendMessageResult {
        if (chatRoom == null || chatRoom.id == INVALID_CONVERSATION_ID) {
            return SendMessageResult(1)
        }

        if (!settings.getBool(ESetting.ImPresence)) {
            return SendMessageResult(4)
        }

        val account = chatRoom.getAccount(accounts)
        if (account == null || !account.isEnabled) {
            return SendMessageResult(1)
        }


        return if (account.state !== ERegistrationState.Registered) {
            SendMessageResult(2)
        } else SendMessageResult(0)

    }

    /**
     * A missing conversation returns code 2, not 1. The run block calls the ImConversationData
     * overload above.
     */
    fun sendMessage(conversationId: Long, message: String): SendMessageResult {
        val conv = imData.getConversationById(conversationId)
        return conv?.run { sendMessage(conv, message) } ?: SendMessageResult(2)
    }


    /**
     * Handles exactly one participant; a blank address, a null participant type or any missing
     * account or SDK account yields an empty ChatParserResult. The Xmpp path looks up the account
     * a second time through the SDK account filter, and that inner account, not the outer one, is
     * passed to startNewConversation.
     */
    fun initImConversation(participants: ParticipantsSet): ChatParserResult {

        if (participants.size == 1) {

            participants.iterator().next()?.let { participant ->
                if (!participant.remoteAddress.isBlank()) {
                    return participant.type?.let {
                        when (it) {
                            EAccountType.Xmpp -> {
                                getAccountFromParticipantSet(participants)?.let { account ->
                                    account.sdkXmppAccount?.let { sdkXmppAccount ->

                                        accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(sdkXmppAccount))?.let { account ->
                                            xmppChatApi.startNewConversation(Jid.fromString(participant.remoteAddress), sdkXmppAccount, account)
                                        }
                                                ?: ChatParserResult()
                                    }
                                            ?: ChatParserResult()
                                }
                                        ?: ChatParserResult()
                            }
                            EAccountType.Sip -> {
                                getAccountFromParticipantSet(participants)?.let { account ->
                                    sipChatApi.startNewConversation(participants, account, ChatType.SIP)
                                }
                                        ?: ChatParserResult()
                            }
                            EAccountType.SmsApi -> getAccountFromParticipantSet(participants)?.let { account ->
                                mSmsApi.startNewConversation(participant.remoteAddress, account, ChatType.SMS_API.typeId)
                            }
                                    ?: ChatParserResult()
                        }
                    }
                            ?: ChatParserResult()
                } else {
                    return ChatParserResult()
                }
            }
            return ChatParserResult()
        } else if (participants.size > 1) {
            CrashInDebug.with(TAG, "Unsupported multiple recipients.")
            return ChatParserResult()
        } else {
            return ChatParserResult()
        }
    }

    /**
     * Uses the same lookup as ParticipantsSet.getAccount below: account type parsed from the first
     * key, then a user@domain match on that type. Here it is only reached with a set of size 1.
     */
    private fun getAccountFromParticipantSet(buddyKeys: ParticipantsSet): Account? {
        val buddyKey = buddyKeys.iterator().next()

        var account: Account? = null
        if (buddyKey != null) {
            account = BuddyKeyUtils.getAccountTypeFromBuddyKey(buddyKey.key)?.let { type -> accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(buddyKey.account, type)) }
        }
        return account
    }

    /**
     * Assumes at least one participant. If the buddy's own account is missing or not registered,
     * it falls back to the primary account, which must then be registered too. For example, with
     * an unregistered SIP buddy account and a registered SmsApi primary account, the conversation
     * starts through mSmsApi.
     */
    fun initSMSConversation(buddyKeySet: ParticipantsSet): ChatParserResult {
        val buddyKey = buddyKeySet.iterator().next()

        val account = BuddyKeyUtils.getAccountTypeFromBuddyKey(buddyKey.key)?.let { type -> accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(buddyKey.account, type)) }
        var targetAccount: Account? = if (account != null && account.state == ERegistrationState.Registered) {
            account
        } else {
            accounts.primaryAccount
        }

        if (targetAccount != null && targetAccount.state == ERegistrationState.Registered) {
            if (targetAccount.type === EAccountType.SmsApi) {
                return mSmsApi.startNewConversation(buddyKey.remoteAddress, targetAccount, ChatType.SMS_API.typeId)
            } else if (null != targetAccount.sdkSipAccount) {
                return sipChatApi.startNewConversation(buddyKeySet, targetAccount, ChatType.SMS)
            }
        }

        return ChatParserResult()
    }


    /**
     * Work is queued on the IM executor, so the caller does not wait. XMPP re-runs the
     * conversation pre-check and sends only on code 0, SIP sends without a check, and other types
     * are ignored.
     */
    fun setComposingMessage(conversationId: Long, type: ChatType, isTyping: Boolean) {


        imExecutorService.execute {
            when (type) {
                ChatType.XMPP -> {
                    val conversationData: ImConversationData? = imData.getConversationById(conversationId)
                    val result: SendMessageResult = canSendMessages(conversationData)

                    if (result.resultCode == 0) {
                        xmppChatApi.setComposingMessage(conversationId, isTyping)
                    }
                }
                ChatType.SIP -> {
                    sipChatApi.setComposingMessage(conversationId, isTyping)
                }
                else -> {
                }
            }
        }


    }

    /**
     * Observers are attached through attachWeakObserver of the shared delegate.
     */
    fun attachObserver(observer: IChatApiObserver) {
        mObservers.attachWeakObserver(observer)
    }

    fun detachObserver(observer: IChatApiObserver) {
        mObservers.detachObserver(observer)
    }


    private fun notifyObserver(action: INotificationAction<IChatApiObserver>) {
        mObservers.notifyObservers(action)
    }


    /**
     * Forwards the failure to every attached observer with the same code, message and conversation
     * id.
     */
    fun fireOnMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {

        notifyObserver(INotificationAction { it.onMessageDeliveryFailed(errorCode, errorMessage, conversationId) })
    }

    /**
     * Detaches from accounts first, so no further connect or disconnect callbacks reach the
     * sub-APIs while they are torn down.
     */
    fun destroy() {
        accounts.detachStateObserver(this)
        accounts.detachChangeObserver(this)
        xmppChatApi.destroy()
        sipChatApi.destroy()
    }

    /**
     * Intentionally empty: connecting and disconnecting are driven by per-channel state in
     * onChannelStateChanged.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {

    }

    /**
     * Only Sip, Xmpp and XmppProxy channels matter. Registered connects; Unregistering,
     * RegistrationFailed or a disabled account disconnects; other states such as an in-progress
     * registration change nothing. Registered is tested first, so a disabled account that reports
     * Registered still connects.
     */
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        Log.d(TAG, "onChannelStateChanged Account state: " + account.state + " Account type: " + account.type)
        if (channel.channel === ERegistrationChannel.Sip || channel.channel === ERegistrationChannel.Xmpp || channel.channel === ERegistrationChannel.XmppProxy) {
            if (state.state === ERegistrationState.Registered) {
                accountConnected(account)
            } else if (state.state === ERegistrationState.Unregistering || state.state === ERegistrationState.RegistrationFailed || !account.getBool(EAccountSetting.Enabled)) {
                accountDisconnected(account)
            }
        }
    }

    /**
     * Attaches the sub-API handlers to the SDK objects of a newly registered account. For XMPP it
     * also restarts conversations that ImData reports with message status 1.
     */
    private fun accountConnected(account: Account) {

        if (account.type === EAccountType.Sip) {
            // The SDK getter result is null-checked through ?.run, so no handler or MIME types are
            // registered when it returns null.
            val sipInstantMessageApi = SipInstantMessageApi.get(account.sdkSipAccount)
            sipInstantMessageApi?.run {
                addHandler(sipChatApi)
                acceptMimeType(1)
                acceptMimeType(2)
                acceptMimeType("application/im-iscomposing+xml")
            }
        } else if (account.type === EAccountType.Xmpp) {
            val sdkXmppAccount = account.sdkXmppAccount
            if (sdkXmppAccount != null) {
                chatRoomApi.accountConnected(sdkXmppAccount)
                val chat = XmppApiChat.get(sdkXmppAccount)
                val multiUserChat = XmppApiMultiUserChat.get(sdkXmppAccount)
                // Registered can be reported repeatedly, and the contains checks keep each handler
                // from being added twice.
                if (!chat.handlers.contains(xmppChatApi)) {
                    Log.d(TAG, "accountConnected adding handler")
                    chat.addHandler(xmppChatApi)
                }
                // Multi-user chat events are only subscribed when persistent rooms or group chat
                // is enabled.
                if (settings.getBool(ESetting.FeaturePersistentChatRooms) ||
                        groupChat.isEnabled) {
                    if (!multiUserChat.handlers.contains(chatRoomApi.chatHandler)) {
                        multiUserChat.addHandler(chatRoomApi.chatHandler)
                    }
                }

                // The file transfer handler is added only for accounts that pass
                // isFtEnabledAccount.
                if (isFtEnabledAccount(account)) {
                    val fileTransfer = XmppApiFileTransfer.get(sdkXmppAccount)
                    if (fileTransfer != null && !fileTransfer.handlers.contains(fileTransferApi)) {
                        fileTransfer.addHandler(fileTransferApi)
                    }
                }

                // Each stored XMPP conversation whose buddy key yields an address that parses into
                // a Jid gets startNewConversation.
                val conversations = imData.getAllGetAllConversationsWithMessageStatusAndType(1, ChatType.XMPP)
                for (conversation in conversations) {
                    Log.d(TAG, "accountConnected startNewConversation: $conversation")
                    var imAddress: Jid? = null
                    // A parse failure is logged and that conversation is skipped, so one bad entry
                    // does not stop the loop.
                    try {
                        val address = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation)
                        if (address != null) {
                            imAddress = Jid.fromString(address)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "accountConnected unable to create jid $conversation")
                    }
                    if (imAddress != null) {
                        xmppChatApi.startNewConversation(imAddress, sdkXmppAccount, account)
                    }
                }
            }
        }
    }


    /**
     * Reverse of accountConnected. For XMPP, the room API is notified and the XMPP, file and room
     * caches are cleared before the SDK handlers are removed.
     */
    private fun accountDisconnected(account: Account) {

        if (account.type === EAccountType.Sip) {
            val sdkSipAccount = account.sdkSipAccount
            if (sdkSipAccount != null) {
                val sipInstantMessageApi = SipInstantMessageApi.get(sdkSipAccount)
                sipInstantMessageApi?.removeHandler(sipChatApi)
            }
        } else if (account.type === EAccountType.Xmpp) {
            val sdkXmppAccount = account.sdkXmppAccount
            if (sdkXmppAccount != null) {
                Log.d(TAG, "accountDisconnected XMPP")
                chatRoomApi.accountDisconnected(sdkXmppAccount)
                xmppChatApi.clearCacheForAccount(sdkXmppAccount)
                fileTransferApi.clearCacheForAccount(account)
                chatRoomApi.clearCacheForAccount(sdkXmppAccount)
                val chat = XmppApiChat.get(sdkXmppAccount)
                chat?.removeHandler(xmppChatApi)
                val multiUserChat = XmppApiMultiUserChat.get(sdkXmppAccount)
                multiUserChat?.removeHandler(chatRoomApi.chatHandler)

                // Removal uses the same isFtEnabledAccount condition as the add in
                // accountConnected.
                if (isFtEnabledAccount(account)) {
                    val fileTransfer = XmppApiFileTransfer.get(sdkXmppAccount)
                    if (fileTransfer != null && fileTransfer.handlers.contains(fileTransferApi)) {
                        fileTransfer.removeHandler(fileTransferApi)
                    }
                }
            }
        }
    }

    /**
     * Only removed accounts are handled here; they are disconnected so their handlers and caches
     * are released.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo) {
        for (account in changes.removedAccounts) {
            accountDisconnected(account)
        }
    }

    /**
     * Returns false whenever group chat is disabled, without asking the room API.
     */
    fun isGroupChatCapable(buddyKey: String): Boolean {
        if (!groupChat.isEnabled) {
            return false
        }
        return chatRoomApi.isGroupChatCapable(buddyKey)
    }

    /**
     * When persistent chat rooms are off, the service is reported as available without any room
     * API query.
     */
    fun isServiceAvailable(userAtDomain: String): Boolean {
        return if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
            chatRoomApi.isServiceAvailable(userAtDomain)
        } else true
    }

    /**
     * File transfer needs the global feature on and push notifications off for the account. For
     * example, with the feature on but UsePushNotifications true, the result is false and no
     * transfer handler is attached.
     */
    private fun isFtEnabledAccount(account: Account): Boolean {
        return settings.getBool(ESetting.FeatureFileTransfer) && !account.getBool(EAccountSetting.UsePushNotifications)
    }

    /**
     * Without an SDK XMPP account, the returned Single fails instead of the method throwing.
     * Otherwise the room id is parsed as a Jid and the call is delegated.
     */
    fun initCollabChat(roomId: String, userName: String, password: String, account: Account): Single<Optional<Long>> {
        if (account.sdkXmppAccount == null) {
            Log.w(TAG, "initCollabChat: xmppAccount = null, no registered xmpp account")
            return Single.error { Exception("initCollabChat: xmppAccount = null, no registered xmpp account") }
        }

        return chatRoomApi.initCollabChat(Jid.fromString(roomId), userName, password, account.sdkXmppAccount!!)
    }

    /**
     * The result is false if the conversation is missing or the transfer API returns null. The
     * emitted value is true only when the transfer emits exactly true, so a null emission maps to
     * false. There is no registration check here.
     */
    fun sendImages(selectedImages: Array<FileInfo.FilePath>, conversationId: Long): Observable<Boolean> {
        val conversationData = imData.getConversationById(conversationId)
        conversationData?.let {
            fileTransferApi.sendImagesAsSingleTransfer(selectedImages, conversationData)?.let {
                return it.map { sent -> sent == true }
            }
        }
        return Observable.just(false)
    }

    /**
     * Unlike sendImages, this requires the conversation's account to be registered and to have an
     * SDK XMPP account; otherwise it emits a single false.
     */
    fun sendFiles(selectedFiles: Array<FileInfo.FilePath>, conversationId: Long): Observable<Boolean> {
        val conversationData = imData.getConversationById(conversationId)
        conversationData?.let {

            conversationData.getAccount(accounts)?.let { account ->
                return if (account.state == ERegistrationState.Registered && account.sdkXmppAccount != null) {
                    fileTransferApi.sendFilesAsSingleTransfer(selectedFiles, conversationData)?.map { sent -> sent == true }
                            ?: Observable.just(false)
                } else {
                    Observable.just(false)
                }
            }
            return Observable.just(false)
        }
        return Observable.just(false)
    }

    /**
     * Retry, accept and reject below are direct delegations to the file transfer API.
     */
    fun retryTransfer(message: MessageListItemData) {
        fileTransferApi.retryTransfer(message)
    }

    fun acceptMessage(message: MessageListItemData) {
        fileTransferApi.acceptMessage(message)
    }

    fun rejectMessage(message: MessageListItemData) {
        fileTransferApi.rejectMessage(message)
    }

    fun updateRoomList() {
        chatRoomApi.updateRoomList()
    }

    /**
     * All three settings must be true; disabling any one of them hides chat rooms.
     */
    fun chatRoomsEnabled(): Boolean {
        return settings.getBool(ESetting.ImPresence) && settings.getBool(ESetting.FeaturePersistentChatRooms) && settings.getBool(ESetting.PersistentChatRoomsEnabled)
    }
}

/**
 * Converts the conversation's stored type id to an account type and then matches the account by
 * user@domain and that type.
 */
fun ImConversationData.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(AccountsFilter
            .ALL_USER_AT_DOMAIN(
                    this.accountId,
                    ImpsUtils.getAccountTypeFromConversationType(this.type)
            )
    )
}

/**
 * Rooms always belong to an Xmpp account.
 */
fun ChatRoom.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(this.accountId, EAccountType.Xmpp))
}

/**
 * Returns null if the first element is null or its key yields no account type. Only the first
 * participant decides the account.
 */
fun ParticipantsSet.getAccount(accCtrl: IAccounts): Account? {
    val p = this.iterator().next() ?: return null
    val type = BuddyKeyUtils.getAccountTypeFromBuddyKey(p.key) ?: return null
    return accCtrl.getAccount(AccountsFilter
            .ALL_USER_AT_DOMAIN(
                    p.account,
                    type))
}
