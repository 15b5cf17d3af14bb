package com.lanvino.voip

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the program in Robolectric as a device would, and prints what its first screen shows:
 * `mvn -B -ntp test -Dtest=StartProgram`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class StartProgram {
    @Test
    fun start() {
        Host.runService()
        val (_, first) = Host.launch()
        println("First screen: ${first.get().javaClass.simpleName}")
        Host.visibleTexts(first.get()).forEach { println("  $it") }
    }
}
