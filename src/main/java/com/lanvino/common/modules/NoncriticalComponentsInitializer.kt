/*
 * Starts components that aren't needed up front on one low-priority background thread, so
 * initialize returns without waiting. Each step is either an explicit start or init call or a bare
 * BriaGraph property read kept for its side effect of creating that component. Three components
 * are built only when their feature setting is on, and call analytics only when its check passes.
 */
package com.lanvino.common.modules

import android.content.Context
import android.os.Process
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.util.Log
import com.rendator.sdk.android.SipPhoneAndroid
import io.reactivex.disposables.CompositeDisposable
import kotlin.concurrent.thread

object NoncriticalComponentsInitializer {

    private const val TAG = "NoncriticalComponentsInitializer"

    private val disposables = CompositeDisposable()

    fun initialize(context: Context, sipPhoneAndroid: SipPhoneAndroid) {
        // isDaemon lets the process exit without waiting for this thread; calling initialize again
        // starts another thread that repeats every step.
        thread(start = true, isDaemon = true, name = TAG) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)

            //Modules
            BriaGraph.networkModule.init()

            // Steps run strictly in the written order; an exception in any of them ends the thread
            // and skips the rest.
            BriaGraph.imData

            //App
            BriaGraph.androidSoundInfo.dumpHWAudioEffectsSupportedByDeviceToLog()
            BriaGraph.proximityManager
            BriaGraph.goodReviewDriver.initialize()
            BIAnalytics.initializeBIEvent(
                context, sipPhoneAndroid, BriaGraph.settings, BriaGraph.accounts, BriaGraph.imData,
                BriaGraph.getCHAT_REPO(), BriaGraph.callLogApi, BriaGraph.buddies, BriaGraph.contactsApi,
                BriaGraph.xmppBuddies, BriaGraph.favoritesApi, BriaGraph.ownPresenceManager
            )

            //CpcCallingSchemesPattern init
            BriaGraph.cpcCallingSchemesPattern

            //Shortcuts
            BriaGraph.shortcutManager.start()


            BriaGraph.ldapModule
            BriaGraph.genbandContactModule

            if (BriaGraph.settings.getBool(ESetting.FeatureBroadWorks))
                BriaGraph.broadWorksModule

            BriaGraph.smartWatchDetector.start()
            // Apart from the analytics setup, this is the only step that uses the sipPhoneAndroid
            // argument.
            BriaGraph.remoteCallLogStorage.onSipPhoneReady(sipPhoneAndroid)
            BriaGraph.remoteSyncMessagesModule
            BriaGraph.networkTrafficMonitor.startLogging()
            BriaGraph.blockSendingOfVideoWhenScreenIsOff.start()

            BriaGraph.brandableCallActionReceiver

            //Make sure the power controller has been started
            BriaGraph.powerCtrl.ensureStarted()
            BriaGraph.notificationVM.startNotifying()

            //Starts or stop notifications about inviations
            BriaGraph.notificationBuddyRequests.trackBuddyRequests()


            BriaGraph.backgroundVsForegroundAnalytics.start()
            if (GenericAnalyticsController.isCallAnalyticsEnabled(BriaGraph.settings))
                // Collects the call data and call-quality reports, and posts them.
                BriaGraph.genericAnalyticsController

            if (BriaGraph.settings.getBool(ESetting.FeatureBriaApi)) {
                Log.d(TAG, "Bria api feature on creating controller")
                // Read only to build the controller; the log lines record which branch ran.
                BriaGraph.briaServerController
            } else {
                Log.d(TAG, "Bria api feature off")
            }

            BriaGraph.callControl

            if (BriaGraph.settings.getBool(ESetting.FeatureOnboarding))
                // Its push messages, such as a remote wipe, reach it only once it exists.
                BriaGraph.onboardingModule
        }
    }


    /**
     * Only clears disposables; a thread already started by initialize keeps running.
     */
    fun shutdown() {
        disposables.clear()
    }
}
