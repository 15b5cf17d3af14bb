package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.controller.im.roomdb.entities.Message

/**
 * Inside the getter, chatId resolves to the member property, because members win over extensions,
 * so this does not recurse.
 */
val Message.chatId: ChatId get() = ChatId(chatId, chatType)
