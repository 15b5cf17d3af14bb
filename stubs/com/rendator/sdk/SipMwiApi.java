// Stand-in for the SDK: message-waiting (voicemail) subscriptions of a SIP account, answered within this process.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipMwiHandler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This process plays the voicemail server: an account subscribed to its own mailbox hears the
 * mailbox's state at once, and again each time the far end changes it (setNewMessages()). Until
 * the far end sets the mailbox, nothing is reported. A handler added twice is called once.
 */
public class SipMwiApi {

	/** The state of one mailbox, as its subscribers hear it. */
	public static class MessageWaitingEvent {
		public String address = "";
		public boolean messagesWaiting;
		public int newMessageCount;
	}

	private static final Map<String, MessageWaitingEvent> MAILBOXES = new ConcurrentHashMap<>();
	private static final Map<String, Set<SipMwiApi>> SUBSCRIBERS = new ConcurrentHashMap<>();

	private final SipAccount account;
	private final Set<SipMwiHandler> handlers = new CopyOnWriteArraySet<>();

	private SipMwiApi(SipAccount account) {
		this.account = account;
	}

	public static SipMwiApi get(SipAccount account) {
		return account == null ? null : account.api(SipMwiApi.class, () -> new SipMwiApi(account));
	}

	public void addHandler(SipMwiHandler handler) {
		handlers.add(handler);
	}

	/** Subscribes the account to its own mailbox. */
	public void subscribe() {
		String box = account.address();
		Loopback.post(() -> {
			SUBSCRIBERS.computeIfAbsent(box, k -> new CopyOnWriteArraySet<>()).add(this);
			MessageWaitingEvent state = MAILBOXES.get(box);
			if (state != null) {
				report(state);
			}
		});
	}

	public void unsubscribe() {
		String box = account.address();
		Loopback.post(() -> SUBSCRIBERS.getOrDefault(box, Collections.emptySet()).remove(this));
	}

	/** Plays the voicemail server of the address: its mailbox now holds this many new messages. */
	public static void setNewMessages(String address, int newMessages) {
		MessageWaitingEvent event = new MessageWaitingEvent();
		event.address = Loopback.bare(address);
		event.newMessageCount = newMessages;
		event.messagesWaiting = newMessages > 0;
		Loopback.post(() -> {
			MAILBOXES.put(event.address, event);
			for (SipMwiApi api : SUBSCRIBERS.getOrDefault(event.address, Collections.emptySet())) {
				api.report(event);
			}
		});
	}

	private void report(MessageWaitingEvent event) {
		for (SipMwiHandler h : handlers) {
			h.onMessageWaiting(this, event);
		}
	}
}
