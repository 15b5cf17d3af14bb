// Stand-in for the SDK: a push-to-talk session that goes through its states in this process.
package com.rendator.sdk;

import com.rendator.sdk.handler.CpPushToTalkHandler;
import com.rendator.sdk.pb.PushToTalk;
import com.rendator.sdk.pb.nano.Pushtotalk;

import java.util.ArrayList;
import java.util.List;

/**
 * start() goes Idle, Initiated, then Active; talk spurts go Talking and back to Active; end()
 * goes Ending then Idle. Recipients (or, for a channel, every other started service) that are
 * services of this process get an incoming call; accepting it connects both sides.
 */
public class CpPushToTalk {

	private final int handle = Loopback.nextHandle();
	private final CpPushToTalkApi api;
	private final int serviceHandle;
	private final List<Pushtotalk.PttIdentity> recipients = new ArrayList<>();
	private final List<CpPushToTalk> peers = new ArrayList<>();
	private String channelId = "";
	private int state = PushToTalk.PttSessionState_Idle;
	private CpPushToTalk caller;

	CpPushToTalk(CpPushToTalkApi api, int serviceHandle) {
		this.api = api;
		this.serviceHandle = serviceHandle;
	}

	public int handle() {
		return handle;
	}

	public void setChannel(String channelId) {
		this.channelId = channelId == null ? "" : channelId;
	}

	public void addRecipient(Pushtotalk.PttIdentity identity) {
		recipients.add(identity);
	}

	public void start() {
		Loopback.post(() -> {
			if (state != PushToTalk.PttSessionState_Idle) {
				return;
			}
			setState(PushToTalk.PttSessionState_Initiated);
			List<Integer> targets = new ArrayList<>();
			if (!channelId.isEmpty()) {
				for (int service : api.started.keySet()) {
					if (service != serviceHandle) {
						targets.add(service);
					}
				}
			}
			for (Pushtotalk.PttIdentity recipient : recipients) {
				int service = api.serviceOf(recipient, serviceHandle);
				if (service != 0 && !targets.contains(service)) {
					targets.add(service);
				}
			}
			for (int service : targets) {
				CpPushToTalk incoming = new CpPushToTalk(api, service);
				incoming.caller = this;
				incoming.channelId = channelId;
				Pushtotalk.PushToTalkEvents.PttIncomingCallEvent nano = new Pushtotalk.PushToTalkEvents.PttIncomingCallEvent();
				nano.channelId = channelId;
				nano.currentState = PushToTalk.PttSessionState_Idle;
				PushToTalk.PushToTalkServiceSettings settings = api.services.get(serviceHandle);
				if (settings != null && settings.getNano().localIdentities.length > 0) {
					nano.callerIdentity = settings.getNano().localIdentities[0];
				}
				PushToTalk.PushToTalkEvents.PttIncomingCallEvent event = new PushToTalk.PushToTalkEvents.PttIncomingCallEvent(nano);
				for (CpPushToTalkHandler h : api.handlers()) {
					h.onPttIncomingCall(incoming, event);
				}
			}
			setState(PushToTalk.PttSessionState_Active);
		});
	}

	public void accept() {
		Loopback.post(() -> {
			if (caller == null || caller.state == PushToTalk.PttSessionState_Idle) {
				error(PushToTalk.PttSessionError_SetupTimeout);
				return;
			}
			caller.peers.add(this);
			peers.add(caller);
			setState(PushToTalk.PttSessionState_Active);
			caller.setState(caller.state);
		});
	}

	public void reject() {
		Loopback.post(() -> {
			if (state != PushToTalk.PttSessionState_Idle) {
				setState(PushToTalk.PttSessionState_Idle);
			}
		});
	}

	public void startTalkSpurt() {
		Loopback.post(() -> {
			if (state == PushToTalk.PttSessionState_Active) {
				setState(PushToTalk.PttSessionState_Talking);
			}
		});
	}

	public void endTalkSpurt() {
		Loopback.post(() -> {
			if (state == PushToTalk.PttSessionState_Talking) {
				setState(PushToTalk.PttSessionState_Active);
			}
		});
	}

	public void end() {
		Loopback.post(() -> {
			if (state == PushToTalk.PttSessionState_Idle) {
				return;
			}
			setState(PushToTalk.PttSessionState_Ending);
			setState(PushToTalk.PttSessionState_Idle);
			for (CpPushToTalk peer : new ArrayList<>(peers)) {
				peer.peers.remove(this);
				if (peer.peers.isEmpty() && peer.caller == this) {
					peer.end();
				}
			}
			peers.clear();
		});
	}

	private void setState(int newState) {
		Pushtotalk.PushToTalkEvents.PttSessionStateChangedEvent nano = new Pushtotalk.PushToTalkEvents.PttSessionStateChangedEvent();
		nano.previousState = state;
		nano.currentState = newState;
		nano.channelId = channelId;
		nano.connectedCalls = peers.size();
		nano.totalCalls = caller != null ? 1 : recipients.size() + (channelId.isEmpty() ? 0 : 1);
		state = newState;
		PushToTalk.PushToTalkEvents.PttSessionStateChangedEvent event = new PushToTalk.PushToTalkEvents.PttSessionStateChangedEvent(nano);
		for (CpPushToTalkHandler h : api.handlers()) {
			h.onPttSessionStateChanged(this, event);
		}
	}

	private void error(int code) {
		Pushtotalk.PushToTalkEvents.PttSessionErrorEvent nano = new Pushtotalk.PushToTalkEvents.PttSessionErrorEvent();
		nano.errorCode = code;
		nano.channelId = channelId;
		PushToTalk.PushToTalkEvents.PttSessionErrorEvent event = new PushToTalk.PushToTalkEvents.PttSessionErrorEvent(nano);
		for (CpPushToTalkHandler h : api.handlers()) {
			h.onPttSessionError(this, event);
		}
	}
}
