// Stand-in for the SDK: callbacks of SIP instant messages.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipInstantMessage;
import com.rendator.sdk.pb.Im.ImEvents;

public interface SipInstantMessageHandler {

	void onIncomingInstantMessageEvent(SipInstantMessage im, ImEvents.IncomingInstantMessageEvent event);

	void onOutgoingInstantMessageSuccessEvent(SipInstantMessage im, ImEvents.OutgoingInstantMessageSuccessEvent event);

	void onOutgoingInstantMessageFailureEvent(SipInstantMessage im, ImEvents.OutgoingInstantMessageFailureEvent event);

	void onIsComposingMessageEvent(SipInstantMessage im, ImEvents.IsComposingMessageEvent event);

	void onIsComposingMessageSuccessEvent(SipInstantMessage im, ImEvents.IsComposingMessageSuccessEvent event);

	void onIsComposingMessageFailureEvent(SipInstantMessage im, ImEvents.IsComposingMessageFailureEvent event);
}
