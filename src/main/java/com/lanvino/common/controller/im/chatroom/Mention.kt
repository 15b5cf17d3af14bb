package com.lanvino.common.controller.im.chatroom

/**
 * A mention found in a room message: the user name after an '@', where it starts in the text and
 * how long it is (the '@' itself is not part of it). "hi @bob" gives Mention(4, 3, "bob").
 */
data class Mention(val start: Int, val length: Int, val text: String)
