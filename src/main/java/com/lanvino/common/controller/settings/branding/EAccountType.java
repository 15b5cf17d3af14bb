package com.lanvino.common.controller.settings.branding;

/** The kind of an account. */
public enum EAccountType {
    Sip,
    Xmpp,
    SmsApi
}
