/*
 * Turns each incoming push message into a Bundle of its data entries for PushMessageDispatcher.
 * Each new token the push service issues is stored through PushMessageHelper.savePushToken.
 */
package com.lanvino.common.controller.push_old

import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanvino.common.modules.PushMessageDispatcher
import com.lanvino.common.util.Log

/** Receives the push service's messages and hands their data to [PushMessageDispatcher]. */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "onMessageReceived - from: ${message.from}")
        val bundle = Bundle()
        // Only the data payload is copied, with each key and value becoming a string extra of the
        // bundle.
        message.data.forEach { (key, value) -> bundle.putString(key, value) }
        PushMessageDispatcher.dispatch(bundle)
    }

    override fun onNewToken(token: String) = PushMessageHelper.savePushToken(this, token)

    companion object {
        private const val TAG = "PushMessagingService"
    }
}
