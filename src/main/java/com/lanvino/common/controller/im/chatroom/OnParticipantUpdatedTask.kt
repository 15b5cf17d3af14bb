/*
 * Keeps the per-room participant sets in step with participant update events. The task acts only
 * when the event's affiliation is 0, the chat maps to a chat key and the room is not known to be
 * private. Role 0 removes the participant from every affiliation set of the room, and role 2 adds
 * it to the set for its affiliation. Each change is announced on participantChangedObservable,
 * with 0 for a removal and 1 for an addition.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class OnParticipantUpdatedTask(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantUpdatedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        val affiliation = msg.state.affiliation
        val role = msg.state.role
        Log.d("ChatRoomApi", "onParticipantUpdated ${msg.nickname} aff: $affiliation role: $role")
        // Any other affiliation, and any role other than 0 or 2, ends the task with no change.
        if (affiliation == 0) {
            handler.chatRoomApi.cache.getChatKeyByChat(chat)?.let { chatKey ->
                val isPublic = handler.chatRoomApi.cache.isPublic(chatKey)
                    ?: handler.chatRoomApi.chatRepo.getChatRoomByJid(chatKey)?.publicRoom
                // Publicity comes from the cache first, then from the stored room. When neither
                // knows, the value is null and the room is treated as public.
                if (isPublic != false) {
                    when (role) {
                        // Participant left: drop it from every affiliation set of the room
                        0 -> {
                            val participant = Participant(
                                msg.state.jid.takeIf { !it.isNullOrEmpty() }
                                    ?: "${msg.nickname}@${chat.api.account.settings.domain}",
                                EAccountType.Xmpp,
                                chat.api.account.userAtDomain
                            )
                            val mapOfParticipantsPerRoom = handler.chatRoomApi.mapOfParticipantsPerRoom
                            // A room seen for the first time gets an empty map here, so the loop
                            // below removes nothing.
                            val participantsPerRoom = mapOfParticipantsPerRoom.getOrPut(chatKey) { mutableMapOf() }
                            participantsPerRoom.forEach {
                                val participantSet = it.value as MutableSet<Participant>
                                participantSet.removeAll { existing -> existing == participant }
                            }
                            Log.d("ChatRoomApi", "onParticipantUpdated ${msg.nickname} participant removed!")
                            handler.chatRoomApi.participantChangedObservable.onNext(0)
                        }
                        2 -> {
                            // This fallback takes the nickname from the state, while the removal
                            // branch takes the event's own nickname.
                            val jid = msg.state.jid.takeIf { !it.isNullOrEmpty() }
                                ?: "${msg.state.nickname}@${chat.api.account.settings.domain}"
                            val participant = Participant(
                                jid,
                                EAccountType.Xmpp,
                                chat.api.account.userAtDomain
                            )
                            val mapOfParticipantsPerRoom = handler.chatRoomApi.mapOfParticipantsPerRoom
                            val participantsPerRoom = mapOfParticipantsPerRoom.getOrPut(chatKey) { mutableMapOf() }
                            // Only affiliation 0 reaches this point, so the participant always
                            // lands in the set keyed 0.
                            val participantsSet = participantsPerRoom.getOrPut(msg.state.affiliation, { ParticipantsSet() })
                            // add returns false when the participant is already present, so a
                            // duplicate neither logs nor notifies.
                            if (participantsSet.add(participant)) {
                                Log.d("ChatRoomApi", "onParticipantUpdated ${msg.nickname} participant added!")
                                handler.chatRoomApi.participantChangedObservable.onNext(1)
                            }
                        }
                    }
                }
            }
        }
    }
}
