/*
 * Answers the server's request to configure a room. It fills the received data form from the
 * stored room, or from the cache's unsaved room when the key is an InvalidJid, and sends the form
 * back with setConfigurations. Fields are keyed by name in an insertion-ordered map, so
 * applyXmppData can set values while the server's field order is kept. The map's values are then
 * written back into the form. If no key or room is found, nothing is sent.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat
import com.rendator.sdk.pb.nano.Xmpp

internal class ConfigurationRequestedRunnable(private val handler: ChatRoomApiImplHandler, private val chat: XmppMultiUserChat,
                                  private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent) : Runnable {
    override fun run() {
        Log.d("ChatRoomApi", "onMultiUserChatConfigurationRequested")
        // An uncached chat ends the handler without any reply.
        val chatKey = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: return
        val chatRoom = if (chatKey is InvalidJid) {
            // An InvalidJid key means the room is not yet in the repository, so its settings come
            // from the cache item.
            handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.notSavedchatRoom ?: return
        } else {
            handler.chatRoomApi.chatRepo.getChatRoomByJid(chatKey)
        }
        chatRoom?.let {
            for (field in evt.xmppDataForm.fields) {
                val vals = field.values.joinToString(separator = "||")
                Log.d("ChatRoomApi", "label: ${field.label} ;name: ${field.name}; required: ${field.required}; type: ${field.type}; values:$vals")
            }
            // If two fields share a name, the later one replaces the earlier one, which then drops
            // out of the reply.
            val fieldsMap = evt.xmppDataForm.fields.associateByTo(LinkedHashMap()) { it.name }

            // Max number of users field is not always set so make sure we add it here.
            if (!fieldsMap.containsKey(XmppDataFormConf.MAX_USERS.name)) {
                // The default of 512 is applied only when the form lacks the field, so a
                // server-sent value is kept.
                handler.applyXmppData(fieldsMap, XmppDataFormConf.MAX_USERS, "512")
            }

            handler.applyXmppData(fieldsMap, XmppDataFormConf.ROOM_NAME, chatRoom.name)
            handler.applyXmppData(fieldsMap, XmppDataFormConf.ROOM_DESC, chatRoom.description)
            // For example, a collab or public room gets "0" (open to anyone), and a private
            // non-collab room gets "1".
            handler.applyXmppData(fieldsMap, XmppDataFormConf.MEMBERS_ONLY, if(chatRoom.isCollab || chatRoom.publicRoom) "0" else "1")

            handler.applyXmppData(fieldsMap, XmppDataFormConf.PERSISTENT_ROOM, if (chatRoom.isCollab || chatRoom.type == ChatType.PCR_GROUPCHAT.typeId) "0" else "1")
            // A collab room is never listed as public, even when publicRoom is true.
            handler.applyXmppData(fieldsMap, XmppDataFormConf.PUBLIC_ROOM, if (chatRoom.isCollab || !chatRoom.publicRoom) "0" else "1")
            handler.applyXmppData(fieldsMap, XmppDataFormConf.MAX_HISTORY_FETCH, 300.toString() )

            handler.applyXmppData(fieldsMap, XmppDataFormConf.ROOM_WHOIS, chatRoom.anonymousMode.mucWhoIsValue)
            handler.applyXmppData(fieldsMap, XmppDataFormConf.ROOM_ANONIMITY, chatRoom.anonymousMode.value)

            handler.applyXmppData(fieldsMap, XmppDataFormConf.ALLOW_INVITES, "1")
            handler.applyXmppData(fieldsMap, XmppDataFormConf.CHANGE_SUBJECT, "1")

            // The form's fields are replaced before sending, so every value set above goes out.
            evt.xmppDataForm.fields = fieldsMap.values.toTypedArray<Xmpp.XmppDataFormField>()
            chat.setConfigurations(evt.xmppDataForm)
        }
    }
}
