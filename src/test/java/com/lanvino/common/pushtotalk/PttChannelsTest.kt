/*
 * Checks PttChannels, a view over the channel settings, and the background cleanup it starts. The
 * first test pins, disables and sets a default on provisioned channels, reads the results back
 * through the lists and observables, and then undoes them. The second test removes a channel from
 * the provisioned list and waits until the default and the pinned list no longer refer to it.
 * After shutdown, a value that would have been corrected is expected to stay as written.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/** Pin, disable, default and the cleanup of channels that are no longer provisioned. */
@RunWith(RobolectricTestRunner::class)
class PttChannelsTest {
    private val settings = Settings.get(RuntimeEnvironment.getApplication())
    // Built as PttChannelsProvider does, from the application's settings.
    private val channels by lazy { PttChannels(settings) }

    @After
    fun tearDown() {
        channels.shutdown()
        settings.destroy()
    }

    /**
     * waitFor polls for up to 20 seconds, then asserts the condition one last time, so a timeout
     * fails the test.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(what())
    }

    @Test
    fun pinDisableAndDefault() {
        // Index 1 (b) is pinned, index 2 (c) is disabled and index 0 (a) is the default. In the
        // expected values below, b is marked by the second PttChannel argument and c by the third.
        settings.set(ESetting.PttChannels, listOf("a", "b", "c"))
        channels.togglePinnedState(channels.allChannels[1])
        channels.toggleDisabledState(channels.allChannels[2])
        channels.setDefaultChannel(channels.allChannels[0])
        val expected = listOf(PttChannel("a", false, false), PttChannel("b", true, false), PttChannel("c", false, true))
        assertEquals(expected, channels.allChannels)
        // The disabled channel c is left out of enabledChannels.
        assertEquals(expected.take(2), channels.enabledChannels)
        assertTrue(channels.isDisabled("c"))
        assertEquals(expected[0], channels.defaultChannel)
        // The first value each observable emits already reflects the changes above.
        assertEquals(expected, channels.allChannelsObservable.test().awaitCount(1).values().last())
        assertEquals(listOf(expected[1]), channels.pinnedChannelsObservable.test().awaitCount(1).values().last())

        // Toggling again clears both flags, so all three channels end up plain.
        channels.togglePinnedState(channels.allChannels[1])
        channels.toggleDisabledState(channels.allChannels[2])
        assertEquals(listOf("a", "b", "c").map { PttChannel(it, false, false) }, channels.allChannels)
        channels.removeDefaultChannel()
        assertNull(channels.defaultChannel)
        assertFalse(channels.isProvisioned("z"))
    }

    @Test
    fun channelsThatAreNoLongerProvisionedAreCleanedUp() {
        settings.set(ESetting.PttChannels, listOf("a", "b", "c"))
        settings.set(ESetting.PttPinnedChannels, listOf("a", "b"))
        settings.set(ESetting.PttDefaultChannel, "b")
        // This first access builds PttChannels. Because b is still provisioned, after 300 ms the
        // default must still be b.
        assertTrue(channels.isProvisioned("b")) // the cleanup starts with the channels
        Thread.sleep(300)
        assertEquals("b", settings.getStr(ESetting.PttDefaultChannel))

        // With b no longer provisioned, the cleanup should empty the default and shorten the
        // pinned list from a, b to just a.
        settings.set(ESetting.PttChannels, listOf("a", "c"))
        waitFor { settings.getStr(ESetting.PttDefaultChannel).isEmpty() }
        waitFor { settings.getList(ESetting.PttPinnedChannels, String::class.java) == listOf("a") }
        val default = channels.defaultChannelObservable.test().awaitCount(1)
        // A default that has been removed shows up as a value with no channel.
        assertFalse(default.values().last().hasValue)

        // After shutdown nothing is corrected any more.
        channels.shutdown()
        settings.set(ESetting.PttDefaultChannel, "z")
        // awaitDone gives up to 300 ms, enough time for a correction to appear if the cleanup were
        // still running.
        default.awaitDone(300, TimeUnit.MILLISECONDS)
        assertEquals("z", settings.getStr(ESetting.PttDefaultChannel))
    }
}
