package com.lanvino.common.controller.push_old

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import io.reactivex.Single

/**
 * The push token under which the push service reaches this install (ESetting.GcmRegistrationId).
 * PushMessagingService stores the token the push service issues; none is asked for here, since
 * Firebase is left uninitialised (the project ships no google_app_id).
 */
object PushMessageHelper {

    private const val TAG = "PushMessageHelper"

    /** A token only a push service can issue; without one this fails. */
    @JvmStatic
    fun fetchPushToken(context: Context): Single<String> =
        Single.error(IllegalStateException("No push service in this build"))

    @JvmStatic
    fun savePushToken(context: Context, token: String) {
        Settings.get(context).set(ESetting.GcmRegistrationId, token)
    }

    /** Keeps the token already held; logs whether there is one. */
    @JvmStatic
    fun saveExistingPushToken() {
        Log.d(TAG, "saveExistingPushToken - no push service; the stored token stays as it is")
    }
}
