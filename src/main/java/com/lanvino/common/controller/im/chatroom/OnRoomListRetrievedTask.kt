/*
 * Turns the server's room list into LocalRoomInfo entries and swaps them into the server room
 * store. It then marks public rooms that are absent from the server as offline and publishes the
 * room names.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class OnRoomListRetrievedTask(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent,
    private val account: XmppAccount
) : Runnable {
    override fun run() {
        Log.d("ChatRoomApi", "ROOM_KEYS_IN_DB ${handler.chatRoomApi.chatRepo.getAllChatRooms().map { it.chatKey }.joinToString()}")
        val rooms = mutableListOf<LocalRoomInfo>()
        try {
            // map is used only for its side effect. If building an entry throws, the entries added
            // before it are kept and that shorter list is still stored.
            msg.roomsList.map {
                rooms.add(
                    LocalRoomInfo(
                        it.name,
                        account.userAtDomain,
                        Jid.fromString(it.jid),
                        "",
                        false,
                        0
                    )
                )
            }
        } catch (e: Exception) {
            CrashInDebug.with("ChatRoomApi", e)
        }
        // An empty or partial list replaces the stored one just the same.
        handler.chatRoomApi.chatRepo.serverRoomsRepo.replace(rooms)
        handler.chatRoomApi.markPublicRoomsNotOnServerAsOffline()
        handler.chatRoomApi.roomListChangedObserver.onNext(rooms.map { it.name })
    }
}
