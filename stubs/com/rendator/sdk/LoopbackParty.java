// Stand-in for the SDK: the far end of every call, played in this process.
package com.rendator.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers a call placed to it after ringing for RING_MILLIS, and keeps what the call sent it: DTMF
 * digits, hold and resume, and the target of a transfer. It can also call an account in, and
 * hang up from its side.
 */
public class LoopbackParty {

	/** How long an outgoing call rings before the party answers. */
	public static final long RING_MILLIS = 200;

	private final String address;
	private final String displayName;
	private final StringBuilder dtmf = new StringBuilder();
	private final List<String> transfers = new ArrayList<>();
	private volatile boolean held;
	private volatile boolean answered;
	volatile SipConversation conversation;

	LoopbackParty(String address, String displayName) {
		this.address = address == null ? "" : address;
		this.displayName = displayName == null ? "" : displayName;
	}

	/** Calls the account of the given API from this address; the call rings there until accepted or rejected. */
	public static LoopbackParty callIn(SipConversationApi api, String fromAddress, String fromDisplayName) {
		LoopbackParty party = new LoopbackParty(fromAddress, fromDisplayName);
		api.incoming(party);
		return party;
	}

	public String getAddress() {
		return address;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** Every DTMF digit that reached this party, in order. */
	public synchronized String getReceivedDtmf() {
		return dtmf.toString();
	}

	/** True while the call to this party is on hold from the app's side. */
	public boolean isHeld() {
		return held;
	}

	/** True once the call has been answered by either side. */
	public boolean isAnswered() {
		return answered;
	}

	public synchronized List<String> getTransferTargets() {
		return new ArrayList<>(transfers);
	}

	public SipConversation getConversation() {
		return conversation;
	}

	/** Ends the call from this side. */
	public void hangUp() {
		SipConversation c = conversation;
		if (c != null) {
			c.getApi().remoteEnd(c);
		}
	}

	synchronized void receiveDtmf(String digits) {
		dtmf.append(digits);
	}

	synchronized void receiveTransfer(String target) {
		transfers.add(target);
	}

	void setHeld(boolean held) {
		this.held = held;
	}

	void setAnswered() {
		answered = true;
	}
}
