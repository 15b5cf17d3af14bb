/*
 * Listens for native telephony call state changes. When a native call starts ringing, it ends the
 * current push-to-talk session through the registrar's conversations object.
 */
package com.lanvino.common.pushtotalk

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import com.lanvino.common.util.Log

private const val TAG = "PttConversations"

class PttNativeCallStateListener(
    private val registrar: PttPhoneListenerRegistrar,
) : PhoneStateListener() {

    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        super.onCallStateChanged(state, incomingNumber)
        Log.d(TAG, "Native call state change: $state")

        // Only RINGING triggers an action; every other state is just logged.
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                Log.d(TAG, "New native call, ptt session will be ended.")
                registrar.conversations.terminateSession()
            }
        }
    }
}
