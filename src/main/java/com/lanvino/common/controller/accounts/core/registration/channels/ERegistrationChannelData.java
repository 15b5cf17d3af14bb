package com.lanvino.common.controller.accounts.core.registration.channels;

/** Keys of the objects a channel hands out through getData(). */
public enum ERegistrationChannelData {
    /** The SDK account (SipAccount or XmppAccount) while the channel has one. */
    SdkAccount,
    /** The XMPP roster and vCard objects of the account (XmppAccountSdkObjects). */
    XmppSdkObjects
}
