// Stand-in for the SDK: one SIP call (conversation) between an account and the loopback party.
package com.rendator.sdk;

import com.rendator.sdk.pb.Conversation;

public class SipConversation {

	private final int handle = Loopback.nextHandle();
	private final SipConversationApi api;
	private final boolean incoming;
	private final LoopbackParty party;
	private final boolean video;
	volatile int state;
	volatile boolean localHold;
	volatile boolean remoteHold;
	volatile long connectedAt;
	volatile long endedAt;

	SipConversation(SipConversationApi api, boolean incoming, LoopbackParty party, boolean video) {
		this.api = api;
		this.incoming = incoming;
		this.party = party;
		this.video = video;
		this.state = incoming ? Conversation.STATE_REMOTE_ORIGINATED : Conversation.STATE_LOCAL_ORIGINATED;
	}

	public int handle() {
		return handle;
	}

	public SipConversationApi getApi() {
		return api;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public boolean isVideo() {
		return video;
	}

	/** One of the Conversation.STATE_* values. */
	public int getState() {
		return state;
	}

	public boolean isLocalHold() {
		return localHold;
	}

	public boolean isRemoteHold() {
		return remoteHold;
	}

	public String getRemoteAddress() {
		return party.getAddress();
	}

	public String getRemoteDisplayName() {
		return party.getDisplayName();
	}

	/** The far end of this call, played by the stand-in. */
	public LoopbackParty getLoopbackParty() {
		return party;
	}
}
