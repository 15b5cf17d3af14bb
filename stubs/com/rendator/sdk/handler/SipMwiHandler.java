// Stand-in for the SDK: callbacks of a SIP account's message-waiting subscription.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipMwiApi;

public interface SipMwiHandler {

	void onMessageWaiting(SipMwiApi api, SipMwiApi.MessageWaitingEvent event);
}
