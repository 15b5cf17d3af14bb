/*
 * Connects the XMPP SDK's chat objects to the app's IM database, turning outgoing sends, incoming
 * chats and messages, and send or delivery callbacks into conversation and message rows in ImData.
 * An XmppChatCache maps each SDK account and remote address to its SDK chat and to a stored
 * conversation id, and the two ImData subscriptions in init keep those ids in step as
 * conversations are added or removed. An outgoing message is first stored under a temporary
 * external id built from the SDK's integer message handle. The send-success callback replaces it
 * with the server id, and later delivery and display callbacks reach that id through
 * mTemporaryOutgoingIds. Every callback that touches the cache or database except
 * onIsComposingMessage does its work on the injected executor.
 */
package com.lanvino.common.controller.im.xmpp

import android.text.TextUtils
import android.util.SparseArray
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.getObfuscatedText
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.XmppChat
import com.rendator.sdk.handler.XmppChatHandler
import com.rendator.sdk.pb.Xmppchat
import io.reactivex.disposables.CompositeDisposable
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executor

/**
 * Takes the executor that runs callback work, the account registry used to map SDK accounts back
 * to app accounts, and the sink that receives remote typing state.
 */
class XmppChatApi constructor(
    val executor: Executor,
    val accounts: IAccounts,
    private val isComposingSource: IsComposingSource
) : XmppChatHandler {

    companion object {
        private const val TAG = "XmppChatApi"
        /**
         * Prefix of temporary external ids: getTemporaryId(42) gives "PENDING-42", and the success
         * and failure callbacks rebuild the same string from the SDK handle to find the stored
         * row.
         */
        private const val EXTERNAL_ID_PREFIX = "PENDING"
    }

    /**
     * Holds the two ImData subscriptions made in init; destroy clears them.
     */
    private val disposables = CompositeDisposable()
    /**
     * Shared by every path below: sends and incoming events read chats and conversation ids from
     * it, and a conversation id of -1 is treated as not yet known.
     */
    private val mXmppChatCache = XmppChatCache()
    /**
     * Maps the SDK's integer message handle to the server message id reported in
     * onSendMessageSuccess. Delivery-error and displayed events carry only the handle, while the
     * stored row is by then keyed by the server id. Only onMessageDisplayed removes entries.
     */
    private val mTemporaryOutgoingIds = SparseArray<String>()
    /**
     * Read from BriaGraph on each access rather than captured once.
     */
    private val imData: ImData
        get() = BriaGraph.imData

    init {
        disposables.add(imData.observableOnConversationAdded
            .subscribe({ data: ImConversationData ->
                if (data.type == ChatType.XMPP.typeId) {
                    // Only XMPP-typed conversations write their id into the cache, while the
                    // removal subscription below drops cache entries by id for any type.
                    mXmppChatCache.updateConversationId(
                        data.remoteKey,
                        data.accountId,
                        data.id
                    )
                }
            }, { throwable: Throwable ->
                CrashInDebug.with(TAG, throwable)
            }))
        disposables.add(imData.observableOnConversationRemove
            .subscribe({ data: ImConversationData -> mXmppChatCache.removeByConversationId(data.id) },
                { throwable: Throwable ->
                    CrashInDebug.with(TAG,throwable)
                }))
    }

    /**
     * Empties the cache and disposes both subscriptions; clear() leaves the CompositeDisposable
     * usable for later adds.
     */
    fun destroy() {
        mXmppChatCache.clear()
        disposables.clear()
    }

    fun setComposingMessage(convId: Long, isComposing: Boolean) {
        // With no cached chat for the conversation, one is rebuilt from the stored row and looked
        // up again; if that still fails nothing is sent.
        var xmppChat = mXmppChatCache.getXmppChat(convId)

        if (xmppChat == null) {
            addXmppChatForChatId(convId)
            xmppChat = mXmppChatCache.getXmppChat(convId)
        }

        // Passes 15 for both arguments while composing and 0 for both otherwise.
        xmppChat?.setComposingMessage(
            if (isComposing) 15 else 0,
            if (isComposing) 15 else 0
        )
    }

    /**
     * Rebuilds an SDK chat for a stored conversation. It needs the row, the XMPP account named by
     * its account id, that account's SDK account, and an IM address decoded from the remote key;
     * any missing step returns silently.
     */
    private fun addXmppChatForChatId(convId: Long) {
        var conversationData = imData.getConversationById(convId) ?: return
        var account = accounts.getAccount(
            AccountsFilter.USER_AT_DOMAIN(
                conversationData.accountId,
                EAccountType.Xmpp
            )
        ) ?: return
        var sdkXmppAccount = account.getSdkXmppAccount() ?: return

        BuddyKeyUtils.getImAdressFromNewBuddyKey(conversationData.remoteKey)?.also {
            startNewConversation(Jid.fromString(it), sdkXmppAccount, account)
        }
    }

    /**
     * @param dbIM messages existing in db - used for resending
     * @param isMessageReadyToSend message ready to be sent or re sent
     * @return false when the message can't be handled
     */
    fun sendMessage(
        participant: Participant,
        account: Account,
        xmppAccount: XmppAccount?,
        message: String?,
        dbIM: InstantMessageData? = null,
        isMessageReadyToSend: Boolean = true,
        newXmppChat: XmppChat? = null
    ): Boolean {
        // Local copy so the parameter can be replaced by the newly built row, which the final log
        // reads.
        var dbIM = dbIM
        // Returns false only for a missing remote address, SDK account or text; every other path
        // returns true, including the path that only stores the message.
        if (participant.remoteAddress == null || xmppAccount == null || message == null) {
            Log.d(TAG, "sendMessage: unable to send message")
            return false
        }
        if (isMessageReadyToSend) {
            // A chat is started only when the message is to be sent now; the store-only path skips
            // this, so chat may be null below.
            if (!mXmppChatCache.isContaining(xmppAccount, participant.remoteAddress)) {
                Log.d(TAG, "sendMessage: -> startNewConversation")
                startNewConversation(
                    Jid.fromString(participant.remoteAddress),
                    xmppAccount,
                    account
                )
            }
        }
        // A chat passed in by resendAllPendingMessages is used ahead of the cache lookup.
        val chat =
            newXmppChat ?: mXmppChatCache.getXmppChat(xmppAccount, participant.remoteAddress)

        var conversationId = if (chat != null) mXmppChatCache.getConversationId(chat) else -1L
        // When the chat has no known conversation id, the database is searched by participant key,
        // and a hit is written back into the cache so later sends skip this lookup.
        if (conversationId == -1L) {
            val data = imData.getConversationByRemoteKeyAndType(
                participant.key, ChatType.XMPP.typeId)
            if (data != null ) {
                conversationId = data.id!!
                mXmppChatCache.updateConversationId(participant.remoteAddress,
                    participant.account, conversationId)
            }
        }
        val newTimeStamp = Date().time
        Log.d(
            TAG, "sendMessage: Internet connection [" + isMessageReadyToSend
                    + "] - Sending message for the first time [" + (dbIM == null) + "]"
        )
        if (isMessageReadyToSend) {
            if (dbIM == null) {
                // chat!!.sendMessage returns the SDK's integer handle, so a handle of 7 stores the
                // row with external id "PENDING-7", which onSendMessageSuccess or
                // onSendMessageFailure will look up.
                val newImData =
                    InstantMessageData.InstantMessageDataBuilder().setMessage(message).setConversationId(
                        conversationId
                    ).setStatus(1).setTime(newTimeStamp).setModTime(newTimeStamp).setRemoteAddress(
                        participant.remoteAddress
                    ).setExternalId(getTemporaryId(chat!!.sendMessage(message))).createInstantMessageData()

                //First time
                if (conversationId == -1L) {
                    // With no conversation id the addMessage overload taking the participant key
                    // is used; otherwise the row is added by its conversation id alone.
                    imData.addMessage(newImData, participant.key)
                } else {
                    imData.addMessage(newImData)
                }
                dbIM = newImData
            } else {
                // Resending an existing row: the text is sent again and only its external id is
                // replaced by the new temporary id before the row is updated in place.
                dbIM.externalId =getTemporaryId(chat!!.sendMessage(dbIM.message))
                imData.updateMessage(dbIM)
            }
        } else {
            //update message in db - wait for another try to send it (resend)
            if (dbIM == null) {
                // Store-only path: the row gets status 1 as on a real send, but its external id is
                // the timestamp string since no SDK handle exists; resendAllPendingMessages later
                // picks up status-1 rows.
                val newImData =
                    InstantMessageData.InstantMessageDataBuilder().setMessage(message).setConversationId(
                        conversationId
                    ).setStatus(1).setTime(newTimeStamp).setModTime(newTimeStamp).setRemoteAddress(
                        participant.remoteAddress
                    ).setExternalId(newTimeStamp.toString()).createInstantMessageData()
                //First time
                if (conversationId == -1L) {
                    imData.addMessage(newImData, participant.key)
                } else {
                    imData.addMessage(newImData)
                }
                dbIM = newImData
            } else {
                // 2nd time on no internet error
                Log.e(TAG, "sendMessage: error try to send message for a second time without internet connection")
            }

            // No need to send message
        }
        Log.d(TAG, "sendMessage: return id " + dbIM?.externalId)
        return true
    }

    /**
     * Both the send paths and the success and failure callbacks build ids here, so the format must
     * stay identical on both sides.
     */
    private fun getTemporaryId(messageId: Int): String {
        return String.format("%s-%s", EXTERNAL_ID_PREFIX, messageId)
    }

    //Xmpp Send & Receive messages API
    fun startNewConversation(remoteJid: Jid, xmppAccount: XmppAccount, account: Account): ChatParserResult {
        // A chat already cached for this account and user@domain is reused, so repeated calls
        // create no second SDK chat.
        if (mXmppChatCache.isContaining(xmppAccount, remoteJid.userAtDomain)) {
            val cachedChat = mXmppChatCache.getXmppChat(xmppAccount, remoteJid.userAtDomain)

            return putConversation(cachedChat!!, remoteJid.userAtDomain)
        }
        // A new chat gets the remote as its only participant, is cached, is started, and then
        // putConversation finds or creates its conversation row.
        val xmppChat = XmppApiChat.get(xmppAccount).newChat()
        Log.d(TAG, "startNewConversation: creating xmpp chat " + xmppChat.handle() + " '" + remoteJid.userAtDomain + "'")
        xmppChat.addParticipant(remoteJid.userAtDomain)
        mXmppChatCache.addXmppChat(xmppAccount, remoteJid.userAtDomain, xmppChat, account)
        xmppChat.start()
        return putConversation(xmppChat, remoteJid.userAtDomain)
    }

    /**
     * Ends and uncaches the chat only when one is cached for this buddy; otherwise does nothing.
     */
    fun endConversation(buddy: String, account: XmppAccount) {
        val xmppChat = mXmppChatCache.getXmppChat(account, buddy)
        xmppChat?.let {
            it.end()
            mXmppChatCache.remove(it)
        }
    }

    //Capture incoming chat messages
    override fun onNewChat(xmppChat: XmppChat, event: Xmppchat.XmppChatEvents.NewChatEvent) {
        Log.d(TAG, "onNewChat handle: " + xmppChat.handle())
        executor.execute {
            // Stops when no app account matches the chat's SDK account.
            val account: Account =  accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmppChat.getApi().getAccount())) ?:return@execute

            // Key built from the local user@domain and the remote address, used for both
            // conversation lookups below.
            val newBuddyKey = BuddyKeyUtils.getNewBuddyKey(
                EAccountType.Xmpp,
                account.getUserAtDomain(),
                event.remote
            )

            var imConversationData: ImConversationData? = null
            //Accept the chat if it isn't cached yet
            if (!mXmppChatCache.isContaining(xmppChat)) {
                xmppChat.accept()
                mXmppChatCache.addXmppChat(xmppChat.getApi().getAccount(), event.remote, xmppChat, account)
                imConversationData = imData.getConversationByRemoteKeyAndType(newBuddyKey,
                    ChatType.XMPP.typeId

                )

                //New chat, already have conversationId from db
                if (imConversationData != null) {
                    mXmppChatCache.updateConversationId(
                        event.remote, account.getIdentifier(),
                        imConversationData.id
                    )
                    Log.d(TAG, "onNewChat updated")
                }
            } else {
                mXmppChatCache.addXmppChat(xmppChat.getApi().getAccount(), event.remote, xmppChat, account)
            }

            //Resolve conversationId if its still not set
            if (imConversationData == null) imConversationData = imData.getConversationByRemoteKeyAndType(newBuddyKey,
                ChatType.XMPP.typeId
            )

            // Any stored conversation triggers a resend of its status-1 messages over this chat.
            if (imConversationData!=null)
                resendAllPendingMessages(imConversationData, account, xmppChat)
        }
    }

    /**
     * Resends the unsent messages of a conversation after a delay.
     * @param conversationData -> conversation which contains messages
     * @param account account the messages are sent from
     */
    private fun resendAllPendingMessages(
        conversationData: ImConversationData,
        account: Account,
        xmppChat: XmppChat
    ) {
        executor.execute {
            // A new Timer per call runs one task after 2222 ms; cancelling it inside run lets its
            // thread end once that single task finishes.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    Log.d(TAG, "resendAllPendingMessages convId: [" + conversationData.id + "]")
                    val xmppAccount = account.getSdkXmppAccount()
                    if (xmppAccount != null) {
                        // Only the first participant key of the conversation is used as the
                        // recipient.
                        val buddies = BuddyKeyUtils.getBuddyKeysFromString(conversationData.participants)
                        val buddyKey = buddies.iterator().next()
                        if (!TextUtils.isEmpty(buddyKey)) {
                            // Each status-1 row is passed to sendMessage as dbIM together with
                            // this chat, so it is sent again and its external id replaced instead
                            // of a new row being added.
                            val messages = imData.getAllMessagesForConversationWithStatus(
                                conversationData.id, 1
                            )
                            if (!messages.isEmpty()) {
                                val participant = Participant(buddyKey)
                                for (message in messages) {
                                    Log.d(
                                        TAG, "resendAllPendingMessages convID: " + conversationData.id + " externalId: "
                                                + message.externalId
                                    )
                                    sendMessage(participant, account, xmppAccount, message.message, message, true, xmppChat)
                                }
                            }
                        } else {
                            Log.w(TAG, "Message not sent. Buddy key is empty.")
                        }
                    }
                }
            }, 2222L)
        }
    }

    //TODO: How is it possible to end when I don't have a chat
    override fun onChatEnded(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.ChatEndedEvent) {
        Log.d(TAG, "ChatEnded " + evt.xmppChatHandle)
        // Only uncaches the chat; stored conversations and messages are left as they are.
        executor.execute { mXmppChatCache.remove(xmppChat) }
    }

    /**
     * Callback for on new message
     */
    override fun onNewMessage(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.NewMessageEvent) {
        executor.execute {
            // Event time is seconds plus a millisecond part: timestamp 1000 with millisecond 250
            // gives 1000250.
            val timestamp = evt.timestamp * 1000 + evt.millisecond
            Log.d(TAG, "OnNewMessage:" + evt.messageId + " time: " + timestamp)

            val participant = Participant(evt.from, EAccountType.Xmpp, xmppChat.getApi().getAccount().getUserAtDomain())
            var messageId = evt.messageId

            // A missing id becomes "Fake: " plus the current time so the duplicate check and the
            // stored row still have a key.
            if (TextUtils.isEmpty(messageId)) messageId = "Fake: " + System.currentTimeMillis()

            //Check if message exist in DB
            if (imData.getMessageByExternalId(messageId) != null) {
                // A message whose external id is already stored is dropped, so redelivered events
                // add no second row.
                Log.d(TAG, "OnNewMessage: message already stored to db! Skipping insert.")
                return@execute
            }

            //Accept - if not already and save the chat
            if (!mXmppChatCache.isContaining(xmppChat)) {
                // An uncached chat is accepted and then cached; if no app account matches, the
                // message is discarded after the accept.
                xmppChat.accept()
                val account = accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmppChat.getApi().getAccount()))

                if (account != null)
                    mXmppChatCache.addXmppChat(xmppChat.getApi().getAccount(), evt.from, xmppChat, account)
                else return@execute
            }

            //Resolve conversationId
            var exists: ImConversationData? = null
            // The cache is tried first; on -1 the conversation is searched by participant key and
            // a found id is cached.
            var conversationId = mXmppChatCache.getConversationId(xmppChat)
            if (conversationId == -1L) {
                exists = imData.getConversationByRemoteKeyAndType(participant.key,
                    ChatType.XMPP.typeId
                )
                if (exists != null && (exists.id == null || exists.id != -1L)) {
                    mXmppChatCache.updateConversationId(
                        participant.remoteAddress, participant.account,
                        exists.id
                    )

                    conversationId = exists.id
                }
            }

            if(exists == null && conversationId!=-1L)
                // When the id came from the cache, its row is fetched so the check below can tell
                // a real conversation from a stale cached id.
                exists = imData.getConversationById(conversationId)

            // This local shadows the imData property; the store is reached through this.imData
            // below.
            val imData = InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversationId)
                .setRemoteAddress(evt.from)
                .setStatus(10)
                .setMessage(evt.messageContent)
                .setExternalId(messageId)
                .setTime(timestamp)
                .setModTime(timestamp)
                .setXmppThreadId(evt.threadId)
                .createInstantMessageData()

            Log.d(TAG, "Incoming message: " + getObfuscatedText(imData)+" extId: "+imData.externalId)

            // A cached id with no row behind it is reset to -1 so the message is added by
            // participant key instead.
            if(exists == null && conversationId!=-1L) {
                imData.conversationId= -1L
                CrashInDebug.with(TAG,"Cache is invalid: "+ conversationId)
            }

            // Without a conversation row the key-taking addMessage is used; with one, the blocking
            // add.
            if (exists == null) {
                this.imData.addMessage(imData, participant.key)
            } else
            {
                this.imData.addMessageBlocking(imData)
            }

            // Makes sure the sender's conversation row exists, creating it if needed.
            putConversation(xmppChat, evt.from)
        }
    }

    override fun onIsComposingMessage(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.IsComposingMessageEvent) {
        Log.d(TAG, "onComposing")

        // Runs on the callback thread; a chat missing from the cache is ignored. State 2 is
        // reported as composing and any other state as not composing.
        mXmppChatCache.getXmppChatInfo(xmppChat)
            ?.let { isComposingSource.setIsComposing(it.conversationId,evt.state == 2) }
    }

    override fun onSendMessageSuccess(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.SendMessageSuccessEvent) {
        Log.d(TAG, "onSendMessageSuccess: id" + evt.messageId + " Handle id: " + evt.message)
        executor.execute {
            // The event carries both the SDK handle and the server id: the handle rebuilds the
            // temporary id, for example 7 gives "PENDING-7", and the pair is kept for later
            // delivery events.
            val temporaryId = getTemporaryId(evt.message)
            mTemporaryOutgoingIds.put(evt.message, evt.messageId)

            imData.getMessageByExternalId(temporaryId)?.also {
                it.status=2
                // From here on the row is keyed by the server id, so lookups by the temporary id
                // no longer match it.
                it.externalId=evt.messageId
               imData.updateMessage(it)

                Log.d(TAG,"onSendMessageSuccess: "+ getObfuscatedText(it)+" extId: "+it.externalId)
            }

        }
    }

    override fun onSendMessageFailure(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.SendMessageFailureEvent) {
        Log.d(TAG, "onSendMessageFailure: " + evt.message)
        executor.execute {
            // Only a row still under its temporary id is updated, so a failure reported after a
            // success changes nothing.
            val temporaryId = getTemporaryId(evt.message)
            imData.getMessageByExternalId(temporaryId)?.also {
                it.status=3
                imData.updateMessage(it)
            }
        }
    }

    override fun onMessageDelivered(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.MessageDeliveredEvent) {
        Log.d(TAG, "onMessageDelivered: status " + evt.messageDeliveryStatus + " Handle id: " + evt.message)
    }

    override fun onMessageDeliveryError(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.MessageDeliveryErrorEvent) {
        Log.d(TAG, "onMessageDeliveryError: " + evt.messageDeliveryStatus)
        executor.execute{
            // The handle is translated to the server id recorded on success; without a recorded
            // success nothing happens.
            val messageId = mTemporaryOutgoingIds.get(evt.message)
            messageId?.let { imData.getMessageByExternalId(it)?.also {
                Log.d(TAG,"onMessageDeliveryError: "+ getObfuscatedText(it)+" extId: "+it.externalId)

                it.status=5
                imData.updateMessage(it)
            }}
        }
    }

    override fun onMessageDisplayed(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.MessageDisplayedEvent) {
        Log.d(TAG, "onMessageDisplayed: ")

        executor.execute{
            val messageId = mTemporaryOutgoingIds.get(evt.message)
            if (messageId != null) {
                imData.getMessageByExternalId(messageId)?.also {
                    it.status=6
                    imData.updateMessage(it)
                }
                // The mapping is removed whether or not a row was found, so each handle's
                // displayed event is applied once.
                mTemporaryOutgoingIds.remove(evt.message)
            }
        }
    }

    override fun onNotifyMessageDeliveredSuccess(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.NotifyMessageDeliveredSuccessEvent) {
        Log.d(TAG, "onNotifyMessageDeliveredSuccess: ")
    }

    override fun onNotifyMessageDisplayedSuccess(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.NotifyMessageDisplayedSuccessEvent) {
        Log.d(TAG, "onNotifyMessageDisplayedSuccess: ")
    }

    override fun onValidateChatHandleResult(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.ValidateChatHandleResultEvent) {
        Log.d(TAG, "onValidateChatHandleResult: ")
    }

    override fun onError(xmppChat: XmppChat, evt: Xmppchat.XmppChatEvents.ErrorEvent) {
        Log.d(TAG, "onError: " + evt.errorText)
    }

    /**
     * Keys the conversation by the chat account's username@domain and the remote address. If no
     * row exists and this chat has not already begun saving one, a row is written blocking and the
     * chat is marked, so a second call before the row appears inserts no duplicate; otherwise the
     * cache gets the found id, or -1 when none exists. The returned row may be null.
     */
    private fun putConversation(xmppChat: XmppChat, remoteAddress: String): ChatParserResult {
        val xmppAccount = xmppChat.getApi().getAccount().settings
        val accName = xmppAccount.username + "@" + xmppAccount.domain
        val newBuddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accName, remoteAddress)
        var imConversationData = imData.getConversationByRemoteKeyAndType(newBuddyKey, ChatType.XMPP.typeId)
        val buddy: Buddy? = BriaGraph.buddies.getBuddyByNewKey(newBuddyKey)
        val info = mXmppChatCache.getXmppChatInfo(xmppChat)
        if (imConversationData == null && (info == null || !info.isDbSavingInitiated)) {
            imConversationData = ImConversationData.ImConversationDataBuilder().setAccountId(accName)
                .setDisplayName(if (buddy == null || buddy.displayName == null) "" else buddy.displayName!!)
                .setModTime(Date().time)
                .setType(ChatType.XMPP.typeId)
                .setParticipants(newBuddyKey)
                .setRemoteKey(newBuddyKey)
                .createImConversationData()
            this.imData.addConversationBlocking(imConversationData!!)
            info?.dbSavinginitiated()
        } else {
            mXmppChatCache.updateConversationId(
                remoteAddress, accName,
                if (imConversationData != null) imConversationData.id else -1L
            )
        }
        return ChatParserResult(null, imConversationData)
    }


    /**
     * Clear the cache only for a specific account
     * @param xmppAccount
     */
    fun clearCacheForAccount(xmppAccount: XmppAccount) {
        // Hands the account to the cache's per-account clear; the subscriptions and
        // mTemporaryOutgoingIds are not touched.
        mXmppChatCache.clear(xmppAccount)
    }
}
