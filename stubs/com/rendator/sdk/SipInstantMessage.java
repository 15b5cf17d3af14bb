// Stand-in for the SDK: one SIP instant message, sent or received.
package com.rendator.sdk;

public class SipInstantMessage {

	private final int handle = Loopback.nextHandle();
	private final SipInstantMessageApi api;
	private boolean accepted;

	SipInstantMessage(SipInstantMessageApi api) {
		this.api = api;
	}

	public int handle() {
		return handle;
	}

	public SipInstantMessageApi getApi() {
		return api;
	}

	/** Answers the sender's request with 200 OK. */
	public void acceptIncoming() {
		accepted = true;
	}

	boolean isAccepted() {
		return accepted;
	}
}
