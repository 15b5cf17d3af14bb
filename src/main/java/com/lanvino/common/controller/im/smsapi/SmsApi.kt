/*
 * Records outgoing SMS API messages in the IM store held by ImData and makes sure a conversation
 * exists for the remote party. sendMessage looks the conversation up by participant key and calls
 * storeConversation when it finds none. It then builds an InstantMessageData and passes it to
 * ImData. storeConversation reuses any conversation already stored under the derived buddy key and
 * type. startNewConversation returns that conversation wrapped in a ChatParserResult.
 */
package com.lanvino.common.controller.im.smsapi

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import java.util.Date
import java.util.UUID

class SmsApi(private val mImData: ImData) {
    private val imData: ImData
        get() = mImData

    fun sendMessage(participant: Participant, smsApiAccount: Account, message: String) {
        val conversationData = imData.getConversationByParticipants(participant.getKey())
        if (conversationData == null) {
            val buddyPuri =
                BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.getKey())!!
            storeConversation(
                smsApiAccount,
                buddyPuri,
                ChatType.SMS_API.typeId
            )
        }
        val date = Date()
        val buddyPuri_A =
            BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.getKey())
        // A new random UUID on each call, so two sends of the same text still get different
        // external ids.
        val externalId = UUID.randomUUID().toString()
        // The conversation id comes from the lookup made before storeConversation ran, so when
        // that lookup found nothing the id is -1L and the branch below takes the participant-key
        // path.
        val data = InstantMessageData.InstantMessageDataBuilder()
            .setMessage(message)
            .setConversationId(conversationData?.id ?: -1L)
            .setTime(date.time)
            .setModTime(date.time)
            .setRemoteAddress(buddyPuri_A)
            .setExternalId(externalId)
            .setStatus(1)
            .createInstantMessageData()
        // Messages without a stored conversation are added by participant key
        if (data.conversationId == -1L) {
            imData.addMessage(data, participant.getKey())
        } else {
            imData.addMessage(data)
        }
        Log.d(TAG, "Message added.")
    }

    private fun storeConversation(
        account: Account,
        address: String,
        if_account_type_typeId: Int
    ): ImConversationData {
        val imAddress = account.getUserAtDomain()
        var notNullAddress = address;
        if (!address.contains("@")) {
            notNullAddress = address + "@" + account.getStr(EAccountSetting.Domain);
        }
        Log.d(TAG, "storeConversation: remote address " + notNullAddress)
        val buddyKey = BuddyKeyUtils.getNewBuddyKey(
            EAccountType.SmsApi,
            imAddress, notNullAddress
        )
        // The lookup uses both the remote key and the type, so one buddy key can have a separate
        // conversation for each chat type.
        var conversationData_A = imData.getConversationByRemoteKeyAndType(
            buddyKey, if_account_type_typeId
        )
        if (conversationData_A == null) {
            // A new conversation stores the buddy key as both participants and remoteKey, so
            // lookups by either column use the same key.
            conversationData_A = ImConversationData.ImConversationDataBuilder()
                .setAccountId(imAddress)
                .setModTime(Date().time)
                .setType(if_account_type_typeId)
                .setParticipants(buddyKey)
                .setRemoteKey(buddyKey)
                .setDisplayName("")
                .createImConversationData()
            imData.addConversationBlocking(conversationData_A!!)
        }
        return conversationData_A
    }

    /**
     * The type argument picks the chat type that storeConversation searches by and stores; the
     * first ChatParserResult argument is always null here.
     */
    fun startNewConversation(
        imAdress: String,
        account: Account,
        type: Int
    ): ChatParserResult {
        return ChatParserResult(
            null,
            storeConversation(account, imAdress, type)
        )
    }

    companion object {
        private const val TAG = "SmsApi"
    }
}
