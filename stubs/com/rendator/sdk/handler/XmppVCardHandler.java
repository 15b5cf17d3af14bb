// Stand-in for the SDK: callbacks of vCard requests.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppVCard;
import com.rendator.sdk.pb.Xmppvcard.XmppVCardEvents;

public interface XmppVCardHandler {

	void onVCardFetched(XmppVCard vcard, XmppVCardEvents.VCardFetchedEvent event);
}
