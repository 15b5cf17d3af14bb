// Stand-in for the SDK: callbacks of SIP presence subscriptions.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipPresenceApi;
import com.rendator.sdk.pb.Presence.PresenceEvents;

public interface SipPresenceHandler {

	void onPresenceChanged(SipPresenceApi api, PresenceEvents.PresenceChangedEvent event);
}
