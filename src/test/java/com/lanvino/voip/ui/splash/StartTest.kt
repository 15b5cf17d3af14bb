/*
 * Checks a fresh install's start and its shutdown. After the service starts and the launcher leads
 * through the splash screen to the wizard's first page, the test records every later lifecycle
 * state of the application and the service. It installs a security manager that makes System.exit
 * throw, then calls die. The test then plays the host: it destroys the finishing activities and
 * delivers the shut-down command by hand. Finally it checks that the service stopped itself, that
 * both components reported the expected state and that an exit was attempted.
 */
package com.lanvino.voip.ui.splash

import com.lanvino.common.modules.framework.ComponentLifecycle
import com.lanvino.common.util.LocalString
import com.lanvino.voip.Host
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.Host.app
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.Permission

/** A fresh install starts, shows the first-run wizard, and dies on request. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class StartTest {

    @Test
    fun freshInstallOpensTheWizardWithTheServiceRunningAndDiesOnRequest() {
        assertTrue(app.isBriaAppInitComplete)
        val service = Host.runService()
        assertEquals(3, ComponentLifecycle.getLastState(SERVICE))
        val (splash, wizard) = Host.launch()
        assertEquals(WizardActivity::class.java, wizard.get().javaClass)
        // The first page that WizardManager lists asks for the phone state permission.
        Host.await("the first wizard page") { LocalString.getExtStr(app, R.string.tPhoneStateDescription) in Host.visibleTexts(wizard.get()) }

        val appStates = mutableListOf<Int>()
        val serviceStates = mutableListOf<Int>()
        // The subscriptions are made before die, so every state reported during the shutdown is
        // collected.
        ComponentLifecycle.track(APPLICATION).subscribe { appStates += it.state }
        ComponentLifecycle.track(SERVICE).subscribe { serviceStates += it.state }
        val exits = mutableListOf<Int>()
        // System.exit is kept from ending the test's JVM; the code's path stays as it is.
        System.setSecurityManager(object : SecurityManager() {
            // The empty override means installing this manager refuses nothing but exit.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exits += status
                // The status is recorded before the throw, so the test can see that exit was
                // reached even though it never ends the JVM.
                throw SecurityException("exit($status) kept from the test JVM")
            }
        })
        try {
            app.die()
            // The host destroys what the program finished, and runs the shut-down command it sent.
            assertTrue(splash.get().isFinishing && wizard.get().isFinishing)
            splash.pause().stop().destroy()
            wizard.pause().stop().destroy()
            Host.await("the shut-down command") { shadowOf(app).peekNextStartedService()?.action == "COMMAND_SHUT_DOWN" }
            // Robolectric only records started-service intents, so the shut-down command is taken
            // from the queue and delivered to the service by hand.
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            service.destroy()
            assertTrue(6 in serviceStates)
            Host.await("the graph's shutdown") { 6 in appStates }
            assertTrue(exits.isNotEmpty())
        } finally {
            // The manager is restored in finally so that a failed assertion doesn't leave exit
            // blocked for later tests.
            System.setSecurityManager(null)
        }
    }

    companion object {
        private const val APPLICATION = 1
        private const val SERVICE = 4194320
    }
}
