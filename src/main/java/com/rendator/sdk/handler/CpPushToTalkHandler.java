/*
 * Declares the callbacks a push-to-talk client receives for incoming calls, session state changes,
 * session errors and service start, each passed the matching event wrapper. A nested adapter
 * supplies empty bodies. Only the service-started callback lacks a CpPushToTalk argument and
 * instead takes an int count.
 */
package com.rendator.sdk.handler;

import com.rendator.sdk.CpPushToTalk;
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttIncomingCallEvent;
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttServiceStartedEvent;
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttSessionErrorEvent;
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttSessionStateChangedEvent;

public interface CpPushToTalkHandler {

	abstract void onPttIncomingCall(CpPushToTalk ptt, PttIncomingCallEvent event);

	abstract void onPttSessionStateChanged(CpPushToTalk ptt, PttSessionStateChangedEvent event);

	abstract void onPttSessionError(CpPushToTalk ptt, PttSessionErrorEvent event);

	abstract void onPttServiceStarted(int endpointsDiscovered, PttServiceStartedEvent event);

	/**
	 * Every method is empty, so a subclass overrides only the events it needs and the others are
	 * dropped silently.
	 */
	class CpPushToTalkHandlerAdapter implements CpPushToTalkHandler {

		@Override
		public void onPttIncomingCall(CpPushToTalk ptt, PttIncomingCallEvent event) {
		}

		@Override
		public void onPttSessionStateChanged(CpPushToTalk ptt, PttSessionStateChangedEvent event) {
		}

		@Override
		public void onPttSessionError(CpPushToTalk ptt, PttSessionErrorEvent event) {
		}

		@Override
		public void onPttServiceStarted(int endpointsDiscovered, PttServiceStartedEvent event) {
		}

	}

}
