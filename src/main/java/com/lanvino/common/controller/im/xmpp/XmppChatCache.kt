/*
 * Keeps an in-memory list of XmppChat entries, each wrapped in an XmppChatInfo with its remote
 * address, XmppAccount and the account's getUserAtDomain() value, so a chat can be found again by
 * chat, by account plus buddy, or by conversation id. A chat is added once, gets its conversation
 * id later through updateConversationId, and is dropped per chat, per conversation id, per
 * XmppAccount or all at once. Every search is linear, and the first match wins.
 */
package com.lanvino.common.controller.im.xmpp

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppChat
import java.util.concurrent.CopyOnWriteArrayList

class XmppChatCache {
	/**
	 * Each write copies the backing array, so the loops below iterate a snapshot and removing an
	 * entry inside them does not disturb the iteration.
	 */
	private val mXmppChatInfos: MutableList<XmppChatInfo> = CopyOnWriteArrayList()

	fun addXmppChat(
		xmppAccount: XmppAccount,
		remoteAddress: String,
		xmppChat: XmppChat,
		account: Account
	) {
		// A chat already present is ignored, so a second call for the same chat keeps the first
		// remote address and account.
		if (!isContaining(xmppChat)) {
			mXmppChatInfos.add(
				XmppChatInfo(
					xmppChat,
					remoteAddress,
					xmppAccount,
					account.getUserAtDomain()
				)
			)
		}
	}

	fun isContaining(chat: XmppChat): Boolean {
		for (xmppChatInfo in mXmppChatInfos) {
			if (xmppChatInfo.xmppChat == chat) {
				return true
			}
		}
		return false
	}

	fun getXmppChat(account: XmppAccount, buddy: String): XmppChat? {
		for (info in mXmppChatInfos) {
			if (info.xmppAccount == account && info.buddy.equals(buddy)) {
				return info.xmppChat
			}
		}
		return null
	}

	fun updateConversationId(remoteAddress: String, accountId: String, conversationId: Long) {
		for (info in mXmppChatInfos) {
			if (info.buddy.equals(remoteAddress) && info.accountId.equals(accountId)) {
				// Only the first entry matching both buddy and accountId gets the id; any later
				// duplicate keeps its old value.
				info.conversationId = conversationId
				return
			}
		}
	}

	fun isContaining(account: XmppAccount, buddy: String): Boolean {
		for (info in mXmppChatInfos) {
			if (info.xmppAccount == account && info.buddy.equals(buddy)) {
				return true
			}
		}
		return false
	}

	fun remove(xmppChat: XmppChat): Boolean {
		for (info in mXmppChatInfos) {
			if (info.xmppChat == xmppChat) {
				mXmppChatInfos.remove(info)
				return true
			}
		}
		return false
	}

	fun removeByConversationId(conversationId: Long): Boolean {
		val info = getInfo(conversationId)
		if (info != null) {
			if (info.xmppChat != null) {
				// Unlike remove(xmppChat), this path ends the chat before it drops the entry.
				info.xmppChat!!.end()
			}
			mXmppChatInfos.remove(info)
			return true
		}
		return false
	}

	fun clear() {
		mXmppChatInfos.clear()
	}

	fun getConversationId(xmppChat: XmppChat): Long {
		for (info in mXmppChatInfos) {
			if (info.xmppChat == xmppChat) {
				return info.conversationId
			}
		}
		// Callers get INVALID_CONVERSATION_ID rather than null when the chat is not cached.
		return XmppChatInfo.INVALID_CONVERSATION_ID
	}

	fun getXmppChat(conversationId: Long): XmppChat? {
		for (info in mXmppChatInfos) {
			if (info.conversationId == conversationId) {
				return info.xmppChat
			}
		}
		return null
	}

	fun getInfo(conversationId: Long): XmppChatInfo? {
		for (info in mXmppChatInfos) {
			if (info.conversationId == conversationId) {
				return info
			}
		}
		return null
	}

	fun getXmppChatInfo(xmppChat: XmppChat): XmppChatInfo? {
		for (info in mXmppChatInfos) {
			if (info.xmppChat == xmppChat) {
				return info
			}
		}
		return null
	}

	fun clear(xmppAccount: XmppAccount) {
		val toRemove = mXmppChatInfos.filter{
			info-> info.xmppAccount == xmppAccount
		}.toList()
		mXmppChatInfos.removeAll(toRemove)
	}
}
