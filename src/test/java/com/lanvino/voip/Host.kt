package com.lanvino.voip

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanvino.common.BriaApplication
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Utils
import com.lanvino.voip.service.BriaVoipService
import com.lanvino.voip.ui.splash.SplashActivity
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.pb.Xmpp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Plays the part of Android for the program under Robolectric: the test's @Config names
 * [HostedBriaApplication], and this runs what the program asks of the host: the service it
 * starts, the launcher, and the activity the launcher opens.
 */
object Host {

    val app: BriaApplication get() = RuntimeEnvironment.getApplication() as BriaApplication

    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The service that runService runs. */
    lateinit var service: ServiceController<BriaVoipService>

    /** Runs the service that the start asked for. */
    fun runService(): ServiceController<BriaVoipService> {
        val intent = shadowOf(app).nextStartedService
        check(intent?.component?.className == BriaVoipService::class.java.name) { "No service started: $intent" }
        service = Robolectric.buildService(BriaVoipService::class.java, intent).create().startCommand(0, 1)
        return service
    }

    /**
     * What the wizard's pages and the first-run notices store once passed, with the permissions
     * they ask for granted; test code plays the store for the paid items.
     */
    fun passFirstRun(vararg paid: EBillingItem) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION)
        BriaGraph.settings.set(ESetting.EulaAccepted, true)
        BriaGraph.settings.set(ESetting.DozeModeNeverShow, true)
        BriaGraph.settings.set(ESetting.CallHeadNeverShow, true)
        BriaGraph.settings.set(ESetting.WhatsNewRevision, Utils.Build.getVersionCode(app))
        BriaGraph.licenseController.setPurchasedItems(paid.toSet())
    }

    /** passFirstRun, then the service and the launcher: the main activity. */
    fun startMain(vararg paid: EBillingItem): Activity {
        passFirstRun(*paid)
        runService()
        return launch().second.get()
    }

    /**
     * The controllers and the SDK started as the application's start starts them, for tests
     * without the UI: plain classes stand for the activities and the service, none of which runs.
     */
    fun startControllers(application: Application) {
        val screen = Activity::class.java
        ModuleClassFinder.init(ModuleClassFinder(screen, screen, screen, screen, screen, screen, screen, Service::class.java))
        ControllerAndSipStackInitializer.initialize(application)
    }

    /**
     * The graph and the controllers started, and the chat API that the service's start builds
     * (through the notifications handler), for messaging tests without the UI.
     */
    fun startMessaging(application: Application) {
        BriaGraph.initialize(application)
        startControllers(application)
        shadowOf(Looper.getMainLooper()).idle()
        BriaGraph.notificationsHandler
    }

    /** The XMPP account of a user on another device, made in the SDK stand-in; enable() signs it in. */
    fun otherDevice(application: Application, user: String): XmppAccount = XmppAccount.create(SipPhoneAndroid(application),
            Xmpp.XmppAccountSettings().apply { username = user; domain = "example.com"; password = "secret" })

    /** Starts the launcher and then the activity that it opens. */
    fun launch(): Pair<ActivityController<SplashActivity>, ActivityController<out Activity>> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        var next: Intent? = null
        await("the launcher to open the first screen") { next = shadowOf(app).nextStartedActivity; next != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next!!.component!!.className) as Class<out Activity>
        return splash to Robolectric.buildActivity(type, next).setup()
    }

    /** The texts that the activity shows. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    /** The device's data network gone (null) or back (its info), as Android tells of it. */
    fun network(info: NetworkInfo?) {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
