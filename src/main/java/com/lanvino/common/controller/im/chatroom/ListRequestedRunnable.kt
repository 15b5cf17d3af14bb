/*
 * Applies a member list event from the server to the stored chat room. It resolves the room's chat
 * key from the cache, loads the room and turns each listed JID into a participant keyed for the
 * room's account. Depending on the list type, the members are extended or replaced, and the room
 * is then saved.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class ListRequestedRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val args: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatListRequestedEvent,
    private val chat: XmppMultiUserChat,
) : Runnable {

    override fun run() {
        Log.d("ChatRoomApi", "onMultiUserChatListRequested type: ${args.xmppMultiUserChatListType}")

        // Returns early when the chat has no cache entry, so no room is loaded or saved.
        val roomAndWords = handler.chatRoomApi.cache.getChatKeyByChat(chat)
        if (roomAndWords == null) {
            Log.w("ChatRoomApi", "Chat key not found for handle ${chat.handle()}")
            return
        }
        Log.d(
            "ChatRoomApi",
            "Room: $roomAndWords; type: ${args.xmppMultiUserChatListType}, jids: ${args.configurationsListItemsList.map { it.jid }.joinToString()}"
        )

        val chatRoom = handler.chatRoomApi.chatRepo.getChatRoomByJid(roomAndWords)
        if (chatRoom == null) {
            Log.w("ChatRoomApi", "Chat room not found for chat key $roomAndWords")
            return
        }

        // Each JID becomes a buddy key for the room's account; the ParticipantsSet decides how
        // repeated keys collapse.
        val participants = ParticipantsSet()
        args.configurationsListItemsList.forEach { item ->
            participants.add(
                Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, chatRoom.accountId, item.jid))
            )
        }

        // Type 2 appends to the current members and type 4 clears and replaces them; public rooms
        // keep their members in both cases. Any other type goes to CrashInDebug, and the room is
        // still saved afterwards.
        when (args.xmppMultiUserChatListType) {
            2 -> {
                if (!chatRoom.publicRoom) chatRoom.members.addAll(participants)
            }
            4 -> {
                if (!chatRoom.publicRoom) {
                    chatRoom.members.clear()
                    chatRoom.members.addAll(participants)
                }
            }
            else -> CrashInDebug.with("ChatRoomApi", "Unexpected list type: ${args.xmppMultiUserChatListType}")
        }

        handler.chatRoomApi.chatRepo.updateChatRoom(chatRoom)
    }
}
