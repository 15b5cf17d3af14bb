// Stand-in for the SDK: SIP calls of an account, each one made with the loopback party of this process.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * start() rings the loopback party at the given address (an empty address fails with 404), which
 * answers after LoopbackParty.RING_MILLIS. LoopbackParty.callIn() makes a call arrive from it. Hold,
 * resume, DTMF and transfer reach the party; the media is G.711 at 20 ms a packet, counted, not
 * carried.
 */
public class SipConversationApi {

	private static final String DTMF_SYMBOLS = "0123456789*#ABCD";
	private static final int PACKET_MILLIS = 20;

	private final SipAccount account;
	private final List<SipConversationHandler> handlers = new CopyOnWriteArrayList<>();

	private SipConversationApi(SipAccount account) {
		this.account = account;
	}

	public static SipConversationApi get(SipAccount account) {
		return account == null ? null : account.api(SipConversationApi.class, () -> new SipConversationApi(account));
	}

	public SipAccount getAccount() {
		return account;
	}

	public void addHandler(SipConversationHandler handler) {
		handlers.add(handler);
	}

	public void removeHandler(SipConversationHandler handler) {
		handlers.remove(handler);
	}

	/** Places a call to the address; the events follow through the handlers. */
	public SipConversation start(String to, boolean video) {
		String address = Loopback.bare(to);
		LoopbackParty party = new LoopbackParty(address, "");
		SipConversation c = new SipConversation(this, false, party, video);
		party.conversation = c;
		Loopback.post(() -> {
			ConversationEvents.NewConversationEvent event = new ConversationEvents.NewConversationEvent();
			event.incoming = false;
			event.remoteAddress = party.getAddress();
			event.video = video;
			for (SipConversationHandler h : handlers) {
				h.onNewConversation(c, event);
			}
			if (address.isEmpty()) {
				ended(c, Conversation.END_REASON_REJECTED, 404, "Not Found");
				return;
			}
			state(c, Conversation.STATE_REMOTE_RINGING, 180, "Ringing");
		});
		Loopback.postDelayed(() -> {
			if (c.state == Conversation.STATE_REMOTE_RINGING) {
				party.setAnswered();
				c.connectedAt = System.currentTimeMillis();
				state(c, Conversation.STATE_CONNECTED, 200, "OK");
			}
		}, LoopbackParty.RING_MILLIS);
		return c;
	}

	void incoming(LoopbackParty party) {
		SipConversation c = new SipConversation(this, true, party, false);
		party.conversation = c;
		Loopback.post(() -> {
			ConversationEvents.NewConversationEvent event = new ConversationEvents.NewConversationEvent();
			event.incoming = true;
			event.remoteAddress = party.getAddress();
			event.remoteDisplayName = party.getDisplayName();
			for (SipConversationHandler h : handlers) {
				h.onNewConversation(c, event);
			}
			state(c, Conversation.STATE_LOCAL_RINGING, 180, "Ringing");
		});
	}

	/** Answers an incoming call. */
	public void accept(SipConversation c) {
		Loopback.post(() -> {
			if (c.isIncoming() && c.state == Conversation.STATE_LOCAL_RINGING) {
				c.getLoopbackParty().setAnswered();
				c.connectedAt = System.currentTimeMillis();
				state(c, Conversation.STATE_CONNECTED, 200, "OK");
			}
		});
	}

	/** Refuses an incoming call with the given SIP response code (486 busy, 603 decline ...). */
	public void reject(SipConversation c, int statusCode) {
		Loopback.post(() -> {
			if (c.isIncoming() && c.state == Conversation.STATE_LOCAL_RINGING) {
				ended(c, Conversation.END_REASON_REJECTED, statusCode, "");
			}
		});
	}

	public void hold(SipConversation c) {
		setHold(c, true);
	}

	public void unhold(SipConversation c) {
		setHold(c, false);
	}

	private void setHold(SipConversation c, boolean hold) {
		Loopback.post(() -> {
			if (c.state == Conversation.STATE_CONNECTED && c.localHold != hold) {
				c.localHold = hold;
				c.getLoopbackParty().setHeld(hold);
				state(c, Conversation.STATE_CONNECTED, 200, "OK");
			}
		});
	}

	/** Hangs up, or cancels a call that has not been answered yet. */
	public void end(SipConversation c) {
		Loopback.post(() -> {
			if (c.state == Conversation.STATE_CONNECTED) {
				ended(c, Conversation.END_REASON_LOCAL_HANGUP, 200, "OK");
			} else if (c.state != Conversation.STATE_ENDED) {
				ended(c, Conversation.END_REASON_LOCAL_HANGUP, 487, "Request Terminated");
			}
		});
	}

	void remoteEnd(SipConversation c) {
		Loopback.post(() -> {
			if (c.state == Conversation.STATE_CONNECTED) {
				ended(c, Conversation.END_REASON_REMOTE_HANGUP, 200, "OK");
			} else if (c.state != Conversation.STATE_ENDED) {
				ended(c, Conversation.END_REASON_REMOTE_HANGUP, 487, "Request Terminated");
			}
		});
	}

	/** Sends the DTMF symbols (0-9, *, #, A-D) of the string; others are dropped. */
	public void sendDtmf(SipConversation c, String digits) {
		StringBuilder valid = new StringBuilder();
		for (char d : (digits == null ? "" : digits).toUpperCase(java.util.Locale.ROOT).toCharArray()) {
			if (DTMF_SYMBOLS.indexOf(d) >= 0) {
				valid.append(d);
			}
		}
		Loopback.post(() -> {
			if (c.state == Conversation.STATE_CONNECTED && valid.length() > 0) {
				c.getLoopbackParty().receiveDtmf(valid.toString());
			}
		});
	}

	/** Blind transfer: the party is sent to the target and leaves this call. */
	public void transfer(SipConversation c, String target) {
		Loopback.post(() -> {
			if (c.state == Conversation.STATE_CONNECTED) {
				c.getLoopbackParty().receiveTransfer(target);
				ended(c, Conversation.END_REASON_TRANSFERRED, 202, "Accepted");
			}
		});
	}

	/** Statistics of the call so far (or of the whole call once it has ended). */
	public Conversation.ConversationStatistics getStatistics(SipConversation c) {
		Conversation.ConversationStatistics stats = new Conversation.ConversationStatistics();
		if (c.connectedAt > 0) {
			long end = c.endedAt > 0 ? c.endedAt : System.currentTimeMillis();
			stats.connectedMillis = Math.max(0, end - c.connectedAt);
		}
		stats.audio.codecName = "PCMU";
		stats.audio.clockRate = 8000;
		stats.audio.packetsSent = c.localHold ? 0 : stats.connectedMillis / PACKET_MILLIS;
		stats.audio.packetsReceived = c.remoteHold ? 0 : stats.connectedMillis / PACKET_MILLIS;
		// nothing leaves the process, so nothing is lost: quality 1 (good) once media flowed
		stats.nano.callQuality = stats.connectedMillis > 0 ? 1 : 0;
		return stats;
	}

	private void state(SipConversation c, int state, int code, String text) {
		c.state = state;
		ConversationEvents.ConversationStateChangedEvent event = new ConversationEvents.ConversationStateChangedEvent();
		event.conversationState = state;
		event.statusCode = code;
		event.statusText = text;
		event.localHold = c.localHold;
		event.remoteHold = c.remoteHold;
		for (SipConversationHandler h : handlers) {
			h.onConversationStateChanged(c, event);
		}
	}

	private void ended(SipConversation c, int reason, int code, String text) {
		c.endedAt = System.currentTimeMillis();
		c.getLoopbackParty().setHeld(false);
		c.state = Conversation.STATE_ENDED;
		ConversationEvents.ConversationEndedEvent event = new ConversationEvents.ConversationEndedEvent();
		event.endReason = reason;
		event.signalingStatusCode = code;
		event.signalingResponseText = text;
		for (SipConversationHandler h : handlers) {
			h.onConversationEnded(c, event);
		}
	}
}
