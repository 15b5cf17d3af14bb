package com.lanvino.common.controller.accounts.core.registration.channels;

/** The ways an account registers: each account has one or more channels. */
public enum ERegistrationChannel {
    Sip,
    Xmpp,
    XmppProxy,
    RemoteSync
}
