package com.lanvino.common.xmpp

import com.rendator.sdk.XmppRoster
import com.rendator.sdk.XmppVCard

/** The SDK objects through which one XMPP account reaches its roster and vCards. */
interface XmppSdk {
    val xmppRoster: XmppRoster?
    val xmppVCard: XmppVCard?
}
