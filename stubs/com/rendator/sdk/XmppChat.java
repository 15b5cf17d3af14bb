// Stand-in for the SDK: a one-to-one XMPP chat; messages reach connected accounts of this process.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppChatHandler;
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A message sent while the account is connected is reported sent, and delivered when its
 * participant is a connected account of this process (the account's own address included), where
 * it arrives as a new message. Elsewhere it is reported sent only.
 */
public class XmppChat {

	private final int handle = Loopback.nextHandle();
	private final XmppApiChat api;
	private final List<String> participants = new CopyOnWriteArrayList<>();
	private final String threadId = UUID.randomUUID().toString();

	XmppChat(XmppApiChat api) {
		this.api = api;
	}

	public int handle() {
		return handle;
	}

	public XmppApiChat getApi() {
		return api;
	}

	public void addParticipant(String jid) {
		participants.add(Loopback.bare(jid));
	}

	boolean hasParticipant(String bare) {
		return participants.contains(bare);
	}

	/** Announces the started chat to the account's handlers with onNewChat, as an incoming one is. */
	public void start() {
		Loopback.post(() -> {
			XmppChatEvents.NewChatEvent event = new XmppChatEvents.NewChatEvent();
			event.remote = participants.isEmpty() ? "" : participants.get(0);
			for (XmppChatHandler h : api.getHandlers()) {
				h.onNewChat(this, event);
			}
		});
	}

	public void accept() {
	}

	public void end() {
		api.chats.remove(this);
		Loopback.post(() -> {
			XmppChatEvents.ChatEndedEvent event = new XmppChatEvents.ChatEndedEvent();
			event.xmppChatHandle = handle;
			for (XmppChatHandler h : api.getHandlers()) {
				h.onChatEnded(this, event);
			}
		});
	}

	/** Returns the message handle that the send events carry. */
	public int sendMessage(String text) {
		int message = Loopback.nextHandle();
		String messageId = UUID.randomUUID().toString();
		Loopback.postDelayed(() -> {
			XmppAccount account = api.getAccount();
			if (!account.isConnected()) {
				XmppChatEvents.SendMessageFailureEvent failure = new XmppChatEvents.SendMessageFailureEvent();
				failure.message = message;
				for (XmppChatHandler h : api.getHandlers()) {
					h.onSendMessageFailure(this, failure);
				}
				return;
			}
			XmppChatEvents.SendMessageSuccessEvent success = new XmppChatEvents.SendMessageSuccessEvent();
			success.message = message;
			success.messageId = messageId;
			for (XmppChatHandler h : api.getHandlers()) {
				h.onSendMessageSuccess(this, success);
			}
			long now = System.currentTimeMillis();
			for (String participant : participants) {
				XmppAccount target = XmppAccount.findConnected(participant);
				if (target == null) {
					continue;
				}
				XmppApiChat targetApi = XmppApiChat.get(target);
				XmppChat chat = targetApi.chatWith(account.bareJid());
				XmppChatEvents.NewMessageEvent event = new XmppChatEvents.NewMessageEvent();
				event.messageId = messageId;
				event.threadId = threadId;
				event.from = account.bareJid();
				event.messageContent = text;
				event.timestamp = now / 1000;
				event.millisecond = (int) (now % 1000);
				for (XmppChatHandler h : targetApi.getHandlers()) {
					h.onNewMessage(chat, event);
				}
				XmppChatEvents.MessageDeliveredEvent delivered = new XmppChatEvents.MessageDeliveredEvent();
				delivered.message = message;
				delivered.messageId = messageId;
				delivered.messageDeliveryStatus = 1;
				for (XmppChatHandler h : api.getHandlers()) {
					h.onMessageDelivered(this, delivered);
				}
			}
		}, Loopback.ROUND_TRIP_MILLIS);
		return message;
	}

	/** Non-zero intervals mean composing (state 2), zero means idle (state 1). */
	public void setComposingMessage(int refreshInterval, int idleInterval) {
		int state = (refreshInterval != 0 || idleInterval != 0) ? 2 : 1;
		Loopback.post(() -> {
			XmppAccount account = api.getAccount();
			if (!account.isConnected()) {
				return;
			}
			for (String participant : participants) {
				XmppAccount target = XmppAccount.findConnected(participant);
				if (target == null) {
					continue;
				}
				XmppApiChat targetApi = XmppApiChat.get(target);
				XmppChat chat = targetApi.chatWith(account.bareJid());
				XmppChatEvents.IsComposingMessageEvent event = new XmppChatEvents.IsComposingMessageEvent();
				event.from = account.bareJid();
				event.state = state;
				for (XmppChatHandler h : targetApi.getHandlers()) {
					h.onIsComposingMessage(chat, event);
				}
			}
		});
	}
}
