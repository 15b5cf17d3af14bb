/*
 * Drives ComponentLifecycle's static, per-component state machine, using component 1 for the
 * application and 7 for a component with creation steps. A replayed tracking stream shows that
 * every published state reaches a subscriber in order, and that clearAll completes the stream and
 * resets the component to STATE_NONE. Other cases show which publishes are refused: out-of-order
 * states, step states passed as plain states, unknown numbers, repeated DESTROYING, and anything
 * after DESTROYED. Step publishing must happen during CREATING, with rising steps and a fixed
 * total. Because the state is global, each test ends with clearAll.
 */
package com.lanvino.common.modules.framework

import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_CREATED
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_CREATE_STEP
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_CREATING
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_DESTROYED
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_DESTROYING
import com.lanvino.common.modules.framework.ComponentLifecycle.STATE_NONE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

/** The application's own lifecycle (component 1), as BriaApplication publishes it and die() reads it. */
class ComponentLifecycleTest {
    private val app = 1

    @After
    fun clear() = ComponentLifecycle.clearAll()

    @Test
    fun appLifecycleRunsThroughAndDieSeesEachState() {
        // replay() records every emission, and connect() subscribes at once, so even the initial
        // STATE_NONE is kept for the toList below.
        val seen = ComponentLifecycle.trackInBackground(app).map { it.state }.replay()
        seen.connect()
        assertEquals(STATE_NONE, ComponentLifecycle.getLastState(app))
        ComponentLifecycle.publishComponentState(app, STATE_CREATING)
        ComponentLifecycle.publishComponentState(app, STATE_CREATED)
        assertEquals(STATE_CREATED, ComponentLifecycle.getLastState(app))
        ComponentLifecycle.publishComponentState(app, STATE_DESTROYING)
        ComponentLifecycle.publishComponentState(app, STATE_DESTROYED)
        // clearAll completes the tracking stream, which lets toList finish. The five-second
        // timeout stops the test from hanging if it does not complete.
        ComponentLifecycle.clearAll()
        // Tracking completes on clearAll, after every state reached the subscriber in order.
        assertEquals(listOf(STATE_NONE, STATE_CREATING, STATE_CREATED, STATE_DESTROYING, STATE_DESTROYED),
                seen.toList().timeout(5, TimeUnit.SECONDS).blockingGet())
        // A cleared component starts over from NONE.
        assertEquals(STATE_NONE, ComponentLifecycle.getLastState(app))
    }

    @Test
    fun invalidTransitionsAndStatesAreRefused() {
        // Three publishes are refused. CREATED straight from NONE is an illegal transition.
        // STATE_CREATE_STEP may only come through publishComponentStep, and 42 is not a known
        // state.
        assertThrows(IllegalStateException::class.java) { ComponentLifecycle.publishComponentState(app, STATE_CREATED) }
        assertThrows(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentState(app, STATE_CREATE_STEP) }
        assertThrows(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentState(app, 42) }
        ComponentLifecycle.publishComponentState(app, STATE_CREATING)
        ComponentLifecycle.publishComponentState(app, STATE_CREATED)
        // die() twice: DESTROYING cannot follow itself, and DESTROYED is final.
        ComponentLifecycle.publishComponentState(app, STATE_DESTROYING)
        assertThrows(IllegalStateException::class.java) { ComponentLifecycle.publishComponentState(app, STATE_DESTROYING) }
        ComponentLifecycle.publishComponentState(app, STATE_DESTROYED)
        assertThrows(IllegalStateException::class.java) { ComponentLifecycle.publishComponentState(app, STATE_CREATING) }
    }

    @Test
    fun stepsRiseWithinAFixedTotal() {
        // A step before CREATING is refused. Once CREATING, step 4 of 3 is out of range, a
        // repeated step 1 does not rise, and a total of 4 differs from the first total of 3.
        // Jumping from step 1 to 3 of 3 is accepted.
        assertThrows(IllegalStateException::class.java) { ComponentLifecycle.publishComponentStep(7, STATE_CREATE_STEP, 1, 3) }
        ComponentLifecycle.publishComponentState(7, STATE_CREATING)
        assertThrows(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentStep(7, STATE_CREATE_STEP, 4, 3) }
        ComponentLifecycle.publishComponentStep(7, STATE_CREATE_STEP, 1, 3)
        assertThrows(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentStep(7, STATE_CREATE_STEP, 1, 3) }
        assertThrows(IllegalArgumentException::class.java) { ComponentLifecycle.publishComponentStep(7, STATE_CREATE_STEP, 2, 4) }
        ComponentLifecycle.publishComponentStep(7, STATE_CREATE_STEP, 3, 3)
        ComponentLifecycle.publishComponentState(7, STATE_CREATED)
        assertEquals(STATE_CREATED, ComponentLifecycle.getLastState(7))
        // clear returns true only when the component had state to remove, so a second call returns
        // false.
        assertTrue(ComponentLifecycle.clear(7))
        assertFalse(ComponentLifecycle.clear(7))
    }
}
