package com.lanvino.common

import android.app.Application
import android.content.Intent
import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.NoncriticalComponentsInitializer
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.rendator.sdk.android.SipPhoneAndroid

/**
 * Creates the SIP stack (the SDK's SipPhoneAndroid) and the controllers at start-up, and tells the
 * parts that wait for them through SipStackManagerInstanceObservable and ControllerObservable.
 * The components not needed for the first screen start afterwards, on their own thread.
 */
object ControllerAndSipStackInitializer {

    private const val TAG = "ControllerAndSipStackInitializer"

    @Volatile
    private var mSipPhoneAndroid: SipPhoneAndroid? = null

    /** The SDK phone, from initialize() until destroy(). */
    val sipPhoneAndroid: SipPhoneAndroid
        get() = mSipPhoneAndroid ?: throw IllegalStateException("The SIP stack is not created")

    fun initialize(application: Application) {
        Log.d(TAG, "initialize [start]")
        val sipPhone = SipPhoneAndroid(application)
        mSipPhoneAndroid = sipPhone
        SipStackManagerInstanceObservable.publishValue(SipStackManager(application, sipPhone))

        // Controllers
        BriaGraph.accounts
        BriaGraph.phoneCtrl
        BriaGraph.collaborationController
        BriaGraph.xmppBuddies.additionalInit(BriaGraph.billingCtrl.observable)
        BriaGraph.buddies
        BriaGraph.ownPresenceManager
        BriaGraph.callHeads.start()
        ControllerObservable.notifyNewValue(BriaGraph.phoneCtrl)

        // The service keeps the controllers alive while no screen is shown.
        AndroidUtils.startServiceCompat(application, Intent(application, ModuleClassFinder.instance.serviceClass), TAG)

        NoncriticalComponentsInitializer.initialize(application, sipPhone)
        Log.d(TAG, "initialize [end]")
    }

    /**
     * Called from BriaApplication.die() before the graph shuts the controllers down: the SIP stack
     * is let go, so nothing reaches it any more.
     */
    fun destroy() {
        Log.d(TAG, "destroy")
        mSipPhoneAndroid = null
    }
}
