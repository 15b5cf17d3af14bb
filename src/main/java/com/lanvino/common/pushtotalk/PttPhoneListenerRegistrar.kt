/*
 * Runnable that creates the native call state listener, stores it on the conversations object and
 * registers it with TelephonyManager for call state events.
 */
package com.lanvino.common.pushtotalk

import android.telephony.PhoneStateListener

class PttPhoneListenerRegistrar(
    val conversations: PttConversations,
) : Runnable {

    override fun run() {
        conversations.phoneStateListener = PttNativeCallStateListener(this)
        conversations.systemServices.telephonyManager.listen(
            conversations.phoneStateListener,
            PhoneStateListener.LISTEN_CALL_STATE
        )
    }
}
