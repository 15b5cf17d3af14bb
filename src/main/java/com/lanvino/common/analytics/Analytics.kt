/*
 * Sends app analytics to Firebase Analytics through one object that must be given the Application
 * by init before anything is recorded. Every send overload packs its payload into a Bundle and
 * passes it to sendEvent, which logs the event on work scheduled through ThreadExecutors. User
 * properties and the current screen are set on the calling thread instead. Each path catches any
 * Throwable from Firebase and passes it to CrashInDebug.with. SubscriptionFlow reports every step
 * of the purchase flow under one event name and tells the steps apart by the item_id value.
 */
package com.lanvino.common.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.annotation.MainThread

import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {

    private const val TAG = "Analytics"

    /**
     * Set only by init. Until then getFirebaseAnalytics returns null, so each call here is dropped
     * after logging an error.
     */
    private lateinit var application: Application

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    internal fun getFirebaseAnalytics() : FirebaseAnalytics? {
        if (!this::application.isInitialized) {
            Log.e(TAG, "Not yet initialized.")
            return null
        }

        return FirebaseAnalytics.getInstance(application)
    }

    @JvmStatic
    fun send(event: String) {
        sendEvent(event, null)
    }

    @JvmStatic
    fun send(event: String, dataKey: String, textData: String) {
        // Bundle(1) sizes the bundle for its single entry.
        val bundle = Bundle(1).apply {
            putString(dataKey, textData)
        }
        sendEvent(event, bundle)
    }

    @JvmStatic
    fun send(event: String, dataKey: String, intData: Int) {
        val bundle = Bundle(1).apply {
            putInt(dataKey, intData)
        }
        sendEvent(event, bundle)
    }

    @JvmStatic
    fun send(event: String, bundleData: Bundle) {
        sendEvent(event, bundleData)
    }

    @JvmStatic
    fun setUserProperty(propKey: String, propValue: String?) {
        try {
            getFirebaseAnalytics()?.setUserProperty(propKey, propValue)
        } catch (e: Throwable) {
            CrashInDebug.with(TAG, e)
        }
    }

    @JvmStatic
    @MainThread
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClass: String?) {
        try {
            getFirebaseAnalytics()?.setCurrentScreen(activity, screenName, screenClass)
        } catch (e: Throwable) {
            CrashInDebug.with(TAG, e)
        }
    }

    private fun sendEvent(event: String, bundle: Bundle?) {
        // The initialized check runs when the scheduled work runs, not when send is called, so an
        // event sent just before init is still logged if init has happened by then.
        ThreadExecutors.scheduleWork(Runnable {
            try {
                getFirebaseAnalytics()?.logEvent(event, bundle)
            } catch (e: Throwable) {
                CrashInDebug.with(TAG, e)
            }
        })
    }

    object SubscriptionFlow {

        private const val ITEM_ID = "item_id"

        val EVENT: String
            get() = "subscription_flow"

        fun subscriptionScreenShown() {
            send(EVENT, ITEM_ID, "subscription_screen_shown")
        }

        fun alreadySubscribed() {
            send(EVENT, ITEM_ID, "already_subscribed")
        }

        fun yearlyFlowSelected() {
            send(EVENT, ITEM_ID, "yearly_flow_selected")
        }

        fun monthlyFlowSelected() {
            send(EVENT, ITEM_ID, "monthly_flow_selected")
        }

        @JvmStatic
        fun ctrlNotReady() {
            send(EVENT, ITEM_ID, "ctrl_not_ready")
        }

        fun googlePlayBillingPurchaseNotReady(code: Int) {
            // The code is folded into the item_id value, so code 7 is reported as
            // purchase_not_ready_7.
            send(EVENT, ITEM_ID, "purchase_not_ready_$code")
        }

        fun googlePlayBillingClientFlowStarted() {
            send(EVENT, ITEM_ID, "billing_client_flow_started")
        }

        fun googlePlayBillingClientFlowFailed() {
            send(EVENT, ITEM_ID, "billing_client_flow_failed")
        }

        fun googlePlayBillingPurchaseUpdateError(code: Int) {
            send(EVENT, ITEM_ID, "purchase_update_error_$code")
        }

        fun googlePlayBillingPurchaseSuccess() {
            send(EVENT, ITEM_ID, "purchase_update_success")
        }

    }

}
