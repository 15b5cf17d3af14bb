// Stand-in for the SDK: one-to-one XMPP chats of an account.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppChatHandler;
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiChat {

	private final XmppAccount account;
	private final List<XmppChatHandler> handlers = new CopyOnWriteArrayList<>();
	final List<XmppChat> chats = new CopyOnWriteArrayList<>();

	private XmppApiChat(XmppAccount account) {
		this.account = account;
	}

	public static XmppApiChat get(XmppAccount account) {
		return account.api(XmppApiChat.class, () -> new XmppApiChat(account));
	}

	public XmppAccount getAccount() {
		return account;
	}

	public List<XmppChatHandler> getHandlers() {
		return handlers;
	}

	public void addHandler(XmppChatHandler handler) {
		handlers.add(handler);
	}

	public void removeHandler(XmppChatHandler handler) {
		handlers.remove(handler);
	}

	public XmppChat newChat() {
		XmppChat chat = new XmppChat(this);
		chats.add(chat);
		return chat;
	}

	/**
	 * The chat with the given remote address; a new one, announced with onNewChat, when there is
	 * none. Runs on the callback thread.
	 */
	XmppChat chatWith(String from) {
		String bare = Loopback.bare(from);
		for (XmppChat chat : chats) {
			if (chat.hasParticipant(bare)) {
				return chat;
			}
		}
		XmppChat chat = newChat();
		chat.addParticipant(bare);
		XmppChatEvents.NewChatEvent event = new XmppChatEvents.NewChatEvent();
		event.remote = bare;
		for (XmppChatHandler h : handlers) {
			h.onNewChat(chat, event);
		}
		return chat;
	}
}
