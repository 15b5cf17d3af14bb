// Stand-in for the SDK: callbacks of an XMPP roster.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents;

public interface XmppRosterHandler {

	void onRosterUpdate(XmppRoster roster, XmppRosterEvents.XmppRosterUpdateEvent event);

	void onError(XmppRoster roster, XmppRosterEvents.ErrorEvent event);

	void onSubscriptionRequest(XmppRoster roster, XmppRosterEvents.SubscriptionRequestEvent event);
}
