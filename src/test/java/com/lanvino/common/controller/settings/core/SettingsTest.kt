/*
 * Covers two Settings behaviours. First, values and the current owner persist across destroy() and
 * Settings.get(). Second, change notifications reach both ISettingsObserver instances and
 * RxSettings streams. The first test writes values under the default owner, switches to "bob", and
 * reads everything back from a new instance, where the default owner's values show through to bob.
 * The second test checks that observers hear each real, observed change once: a single set gives
 * one notification, and a committed transaction gives one notification with all its keys. Nothing
 * is heard after dispose or detach.
 */
package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.util.rx.RxSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.EnumSet

/** Values kept across a restart, and change notification to observers and Rx wrappers. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun destroy() = Settings.get(app).destroy()

    @Test
    fun valuesAndOwnerSurviveARestart() {
        val first = Settings.get(app)
        first.set(ESetting.ImPresence, false)
        // The port is written as the string "6000" but is read back below as the int 6000.
        first.set(ESetting.PttUnicastPort, "6000")
        first.set(ESetting.PttChannels, listOf("a", "b"))
        first.set(ESetting.ProvisioningPassword, "s3cret")
        // Only Sms is written after switching to bob, so it is bob's own value. The earlier values
        // belong to the default owner.
        first.setOwner("bob")
        first.set(ESetting.Sms, false)
        first.destroy()

        val again = Settings.get(app)
        assertNotSame(first, again)
        assertEquals("bob", again.owner)
        assertFalse(again.getBool(ESetting.Sms))
        // Values of the default owner show through to bob.
        assertFalse(again.getBool(ESetting.ImPresence))
        assertEquals(6000, again.getInt(ESetting.PttUnicastPort))
        assertEquals(listOf("a", "b"), again.getList(ESetting.PttChannels, String::class.java))
        assertEquals("s3cret", again.getStr(ESetting.ProvisioningPassword))
        // The stored record of the password must not contain the plain text, even though getStr
        // returns "s3cret".
        assertFalse(again.storage.get("", ESetting.ProvisioningPassword.name)!!.data.contains("s3cret"))
        // Back to the default owner: bob's own value is not seen there.
        again.setOwner(Settings.DEFAULT_OWNER)
        // With the default owner back, bob's false for Sms is no longer seen and Sms reads true.
        assertTrue(again.getBool(ESetting.Sms))
    }

    @Test
    fun observersHearEachCommittedChangeOnce() {
        val settings = Settings.get(app)
        val heard = mutableListOf<Set<ESetting>>()
        val observer = ISettingsObserver { heard.add(it) }
        // The observer hears only ImPresence and Sms. The PttUnicastPort change below is filtered
        // out.
        settings.attachWeakObserver(observer, EnumSet.of(ESetting.ImPresence, ESetting.Sms))
        // The Rx test observer receives the current value first, which is why the expected values
        // start with true.
        val rx = RxSettings(settings).imPresence.test()

        settings.set(ESetting.ImPresence, false)
        // Writing an unchanged value produces no notification.
        settings.set(ESetting.ImPresence, false) // no change
        settings.set(ESetting.PttUnicastPort, 7000) // not observed
        assertEquals(listOf(setOf(ESetting.ImPresence)), heard)
        rx.assertValues(true, false)

        // Writes made through the transaction are visible through t but not through settings until
        // commitUpdates. The commit then sends a single notification carrying both keys.
        val t = settings.startTransaction()
        t.set(ESetting.ImPresence, true)
        t.set(ESetting.Sms, false)
        assertTrue(t.getBool(ESetting.ImPresence))
        assertFalse(settings.getBool(ESetting.ImPresence))
        assertEquals(1, heard.size)
        t.commitUpdates()
        assertEquals(listOf(setOf(ESetting.ImPresence), setOf(ESetting.ImPresence, ESetting.Sms)), heard)
        rx.assertValues(true, false, true)

        rx.dispose()
        settings.detachObserver(observer)
        settings.set(ESetting.ImPresence, false)
        // After detach and dispose, the change to false reaches neither the observer nor the Rx
        // stream.
        assertEquals(2, heard.size)
        rx.assertValueCount(3)
    }
}
