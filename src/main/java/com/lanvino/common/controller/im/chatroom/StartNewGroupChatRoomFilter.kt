/*
 * An RxJava predicate that passes only the exact ChatRoom instance given at construction, compared
 * by identity rather than by equals.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.functions.Predicate

internal class StartNewGroupChatRoomFilter(private val chatRoom: ChatRoom) : Predicate<ChatRoom> {
    override fun test(room: ChatRoom): Boolean {
        return room === chatRoom
    }
}
