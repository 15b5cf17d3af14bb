package com.lanvino.common.xmpp

/**
 * The presence subscription between the user and a roster contact, as the SDK numbers it:
 * 0 none, 1 to (the user sees the contact), 2 from (the contact sees the user), 3 both.
 */
enum class XmppSubscriptionState(val sdkValue: Int) {
    None(0),
    To(1),
    From(2),
    Both(3);

    companion object {
        @JvmStatic
        fun fromSdkValue(value: Int): XmppSubscriptionState = values().firstOrNull { it.sdkValue == value } ?: None
    }
}
