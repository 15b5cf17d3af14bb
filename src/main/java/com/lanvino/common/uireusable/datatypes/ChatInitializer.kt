/*
 * Turns the extras of an Android Bundle into a ChatParserResult, emitted through an RxJava
 * Observable, by choosing one preparation path from the keys present. parse first checks isValid,
 * then tests keys in a fixed order: CHAT_JID, CONVERSATION_ID, CHAT_ROOM, then buddy IDs or SMS
 * numbers, and the first match wins. The ID and collab paths look up a ChatRoom or conversation
 * through imData and chatApi. The participant path builds a ParticipantsSet and asks chatApi to
 * start an IM or SMS conversation. An empty result, whose parsed is false, stands for any bundle
 * that could not be used.
 */
package com.lanvino.common.uireusable.datatypes

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.userAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import io.reactivex.Observable

/**
 * This class is responsible for preparing conversation by ID, preparing collaboration chat and preparing conversation
 * by participants if needed.
 */
class ChatInitializer(val imData: ImData,
                      val chatApi: ChatApi,
                      val accounts: IAccounts) {

    private val TAG = "ChatInitializer"

    /**
     * Because of the branch order, a bundle holding both CHAT_JID and CONVERSATION_ID goes down
     * the collab path. Repository and API work inside fromCallable runs only when the Observable
     * is subscribed, on the subscriber's scheduler.
     */
    fun parse(intentExtras: Bundle):Observable<ChatParserResult> {
        return when {
            // The also block logs as soon as parse is called, not on subscription.
            !isValid(intentExtras) -> Observable.just(ChatParserResult()).also {
                Log.e(TAG, "bundle not valid: $intentExtras")
            }
            intentExtras.containsKey("CHAT_JID") -> prepareCollabChat(intentExtras)
            intentExtras.containsKey("CONVERSATION_ID") -> prepareConversationById(intentExtras)
            intentExtras.containsKey("CHAT_ROOM") -> prepareChatRoomById(intentExtras)
            intentExtras.containsKey("BUDDY_IDS")
                    || intentExtras.containsKey("RAW_SMS_NUMBERS")
                    || intentExtras.containsKey("SMS_NUMBERS") ->
                prepareConversationByParticipants(intentExtras)
            else -> Observable.just(ChatParserResult()).also{
                Log.e(TAG, "bundle not valid: $intentExtras")
            }
        }
    }

    private fun prepareChatRoomById(intentExtras: Bundle): Observable<ChatParserResult> {
        return Observable.fromCallable {
            // The -1 default applies only when the extra is not stored as a long. The room goes
            // into chatRoom and the conversation field stays null.
            val chatId = intentExtras.getLong("CHAT_ROOM", -1)
            val chatRoom = imData.chatRepo.getChatRoom(chatId)
            ChatParserResult(chatRoom, null)
        }
    }

    private fun prepareConversationById(intentExtras: Bundle): Observable<ChatParserResult> {
        return Observable.fromCallable {
            // Without a default, getLong gives 0 when the value is not a long.
            val conversationId = intentExtras.getLong("CONVERSATION_ID")
            val conversation = imData.getConversationById(conversationId)
            ChatParserResult(null, conversation)
        }
    }

    /**
     * A missing CHAT_USERNAME or CHAT_DOMAIN makes the !! throw inside the callable, so
     * subscribers get onError rather than an empty result.
     */
    private fun prepareCollabChat(intentExtras: Bundle): Observable<ChatParserResult> {
        return  Observable.fromCallable {
            var chatRoom:ChatRoom? = null

            val collabJid = intentExtras.getString("CHAT_JID")
            val collabUsername = intentExtras.getString("CHAT_USERNAME")
            val collabPassword = intentExtras.getString("CHAT_PASSWORD")
            val collabDomain = intentExtras.getString("CHAT_DOMAIN")
            val filter = AccountsFilter.ALL_USER_AT_DOMAIN("${collabUsername!!}@${collabDomain!!}", EAccountType.Xmpp)
            val xmppAccounts = accounts.getAccounts(filter)
            // With no matching account, or no JID or password, nothing is initialised and an empty
            // result is emitted. When several accounts match, the first is used.
            if (xmppAccounts.isNotEmpty() && collabJid != null && collabPassword != null) {
                // blockingGet waits on the subscribing thread, and any error from initCollabChat
                // is rethrown there, ending the Observable with onError.
                val optionalChatKey = chatApi.initCollabChat(collabJid, collabUsername, collabPassword, xmppAccounts[0]).blockingGet()
                if (optionalChatKey.hasValue) {
                    // Even when a chat key comes back, the room is read only if chat rooms are
                    // enabled. Otherwise the result stays empty.
                    if (chatApi.chatRoomsEnabled()) {
                        val chatId = optionalChatKey.value
                        chatRoom = imData.chatRepo.getChatRoom(chatId)
                    } else {
                        Log.e(TAG, "unxpected Chat Room is Disabled")
                    }
                } else
                    Log.e(TAG, "initializeConversation: Conversation already started!")
            }
            ChatParserResult(chatRoom)
        }
    }

    private fun prepareConversationByParticipants(intentExtras: Bundle): Observable<ChatParserResult> {
        // A missing CONVERSATION_TYPE counts as XMPP, so a bundle that holds only BUDDY_IDS is
        // treated as an IM chat.
        var conversationType = intentExtras.getInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        val chatType = ChatType.typeFromInt(conversationType)

        return when {
            chatType == ChatType.XMPP || chatType == ChatType.SIP -> {
                // Only XMPP and SIP types read BUDDY_IDS. A bundle of SMS numbers tagged with one
                // of these types, or BUDDY_IDS with an SMS type, yields an empty result.
                val buddyIdsList: ArrayList<String>? = intentExtras.getStringArrayList("BUDDY_IDS")
                buddyIdsList?.let {
                    val participants = ParticipantsSet().apply {
                        buddyIdsList.forEach { add(Participant(it)) }
                    }
                    prepareImChatByParticipants(participants)
                } ?: Observable.just(ChatParserResult())
            }
            chatType.isSMS() -> {
                // Unlike the other paths, the SMS participant parsing, including the account
                // lookup, runs when parse is called, not on subscription.
                val participantsSet = parseSMSParticipants(intentExtras, chatType)
                if (participantsSet.isEmpty())
                    Observable.just(ChatParserResult())
                else
                Observable.fromCallable { chatApi.initSMSConversation(participantsSet) }
            }
            else -> Observable.just(ChatParserResult())
        }
    }

    /**
     * An empty set returns at once without calling chatApi. Otherwise the result of
     * initImConversation is emitted unchanged.
     */
    private fun prepareImChatByParticipants(buddyIdsList: ParticipantsSet): Observable<ChatParserResult> {
        return if(buddyIdsList.isEmpty())
            Observable.just(ChatParserResult())
        else
        Observable.fromCallable {
            chatApi.initImConversation(buddyIdsList)
        }
    }

    /**
     * RAW_SMS_NUMBERS wins when both number keys are present. Invalid input is reported through
     * CrashInDebug and gives an empty set, which the caller turns into an empty result.
     */
    private fun parseSMSParticipants(intentExtras: Bundle, chatType: ChatType): ParticipantsSet {
        val accountNickname = intentExtras.getString("KEY_ACCOUNT")
        // The account may be null. Raw numbers then stop the parse, but plain SMS_NUMBERS go on
        // without a domain or an owner in the buddy key.
        val account = accounts.getAccountByNickname(accountNickname)

        var numbers = listOf<String>()

        if (intentExtras.containsKey("RAW_SMS_NUMBERS")) {
            val phones = intentExtras.getParcelableArrayList<PhoneNumber>("RAW_SMS_NUMBERS")
            if (phones == null || phones.isEmpty() || account == null) {
                CrashInDebug.with(TAG, "phoneNumberList is $phones account is ${account?.userAtDomain}")
                return ParticipantsSet()
            }
            numbers = phones.map { ImpsUtils.getSanitizedSMSNumber(it, account) }
        } else if (intentExtras.containsKey("SMS_NUMBERS")) {
            val smsNumbers = intentExtras.getStringArrayList("SMS_NUMBERS")
            if (smsNumbers == null || smsNumbers.isEmpty()) {
                CrashInDebug.with(TAG, "smsNumbers is $smsNumbers")
                return ParticipantsSet()
            }
            numbers = smsNumbers
        }

        // For example, ["", "123"] becomes ["123"]. If only empty strings were given, nothing is
        // left and an empty set is returned.
        val remoteAddresses = numbers.filter { it.isNotEmpty() }

        if(remoteAddresses.isEmpty()) {
            CrashInDebug.with(TAG, "No remoteAddresses.")
            return ParticipantsSet()
        }

        // Addresses without a domain get the account's domain appended, except for SMS API chats
        var numbersWithDomain = if(chatType == ChatType.SMS_API) remoteAddresses else
            remoteAddresses.map {remoteAddress:String ->
                 if(!remoteAddress.contains("@")){
                    val userDomain = account?.data?.getSettingValue(EAccountSetting.Domain)
                    if (userDomain == null) remoteAddress else String.format("%s@%s", remoteAddress, userDomain)
                } else
                    remoteAddress
            }

        // Any SMS type other than SMS_API builds Sip buddy keys.
        val accountType = if (chatType == ChatType.SMS_API) EAccountType.SmsApi else EAccountType.Sip
        // Each key pairs the account type, the account's user-at-domain (null without an account)
        // and the address.
        val buddyKeys = numbersWithDomain.map { BuddyKeyUtils.getNewBuddyKey(accountType, account?.let { acc -> ImpsUtils.getUserAtDomainForAccount(acc) }, it)}

        return ParticipantsSet(buddyKeys.map { Participant(it) })
    }

    /**
     * Only these six keys make a bundle usable. CONVERSATION_TYPE or KEY_ACCOUNT alone do not, and
     * a null bundle is always invalid.
     */
    fun isValid(bundle: Bundle?): Boolean =
        bundle != null && (bundle.containsKey("BUDDY_IDS") || bundle.containsKey("CONVERSATION_ID") || bundle.containsKey(
            "CHAT_ROOM") || bundle.containsKey("SMS_NUMBERS") || bundle.containsKey("CHAT_JID") || bundle.containsKey(
            "RAW_SMS_NUMBERS"))

}
