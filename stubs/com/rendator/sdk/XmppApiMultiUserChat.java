// Stand-in for the SDK: XMPP chat rooms of an account, on an in-process room service.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppMultiUserChatHandler;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The room service of an account is "conference." + its domain; it is announced to the handlers
 * once the account is connected.
 */
public class XmppApiMultiUserChat {

	private final XmppAccount account;
	private final List<XmppMultiUserChatHandler> handlers = new CopyOnWriteArrayList<>();
	final List<XmppMultiUserChat> chats = new CopyOnWriteArrayList<>();

	private XmppApiMultiUserChat(XmppAccount account) {
		this.account = account;
	}

	public static XmppApiMultiUserChat get(XmppAccount account) {
		return account.api(XmppApiMultiUserChat.class, () -> new XmppApiMultiUserChat(account));
	}

	/** Runs on the callback thread when the account has connected. */
	static void accountConnected(XmppAccount account) {
		XmppApiMultiUserChat api = get(account);
		for (XmppMultiUserChatHandler h : api.handlers) {
			api.announceService(h);
		}
	}

	String service() {
		return "conference." + account.domain();
	}

	private void announceService(XmppMultiUserChatHandler handler) {
		XmppMultiUserChatEvents.ServiceAvailabilityEvent event = new XmppMultiUserChatEvents.ServiceAvailabilityEvent();
		event.available = true;
		event.service = service();
		handler.onServiceAvailability(new XmppMultiUserChat(this, ""), event);
	}

	public XmppAccount getAccount() {
		return account;
	}

	public List<XmppMultiUserChatHandler> getHandlers() {
		return handlers;
	}

	public void addHandler(XmppMultiUserChatHandler handler) {
		handlers.add(handler);
		Loopback.post(() -> {
			if (account.isConnected() && handlers.contains(handler)) {
				announceService(handler);
			}
		});
	}

	public void removeHandler(XmppMultiUserChatHandler handler) {
		handlers.remove(handler);
	}

	/** An empty room jid makes a new room on join. */
	public XmppMultiUserChat createChat(String roomJid) {
		XmppMultiUserChat chat = new XmppMultiUserChat(this, roomJid);
		chats.add(chat);
		return chat;
	}

	/** Answers the public rooms of the account's room service. */
	public void getRoomList() {
		Loopback.post(() -> {
			XmppMultiUserChatEvents.RoomListRetrievedEvent event = new XmppMultiUserChatEvents.RoomListRetrievedEvent();
			event.roomsList.addAll(XmppMultiUserChat.publicRooms(service()));
			for (XmppMultiUserChatHandler h : handlers) {
				h.onRoomListRetrieved(account, event);
			}
		});
	}
}
