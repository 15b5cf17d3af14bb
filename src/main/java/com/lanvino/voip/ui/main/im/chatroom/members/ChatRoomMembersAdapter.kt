package com.lanvino.voip.ui.main.im.chatroom.members

/**
 * The room members list. Its State is what the list shows besides the members: whether the room
 * is public or a group chat and whether the user owns it (which decides the remove and re-invite
 * actions). ChatRoomMembersPresenter keeps the state and starts a new one for each room.
 */
class ChatRoomMembersAdapter {

    class State {
        var isPublicRoom = false
        var isGroupChat = false
        var isOwner = false
    }
}
