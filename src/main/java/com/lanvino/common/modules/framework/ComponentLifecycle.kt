package com.lanvino.common.modules.framework

import androidx.annotation.IntRange

import com.lanvino.common.util.Preconditions
import com.lanvino.common.util.reactive.CustomSchedulers

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import java.util.LinkedHashMap

import kotlin.jvm.JvmStatic

/**
 * Class for managing states of a component.
 * You can track states of some common long-lasting operations.
 * Every component that registers for states, is guaranteed to receive at least one state, which
 * is it's current state. Because of that, you can track current state of the component without
 * waiting for signals.
 *
 * State lifecycle of any component is as follows:
 * - No state ([STATE_NONE])
 * - Creating ([STATE_CREATING])
 * - Create steps (0..n) ([STATE_CREATE_STEP])
 * - Created ([STATE_CREATED])
 * - Destroying ([STATE_DESTROYING])
 * - Destroying steps (0..n) ([STATE_DESTROY_STEP])
 * - Destroyed ([STATE_DESTROYED])
 *
 * Classes [com.lanvino.common.modules.framework.ComponentLifecycle.LifecycleStateEvent] and
 * [com.lanvino.common.modules.framework.ComponentLifecycle.LifecycleStepEvent] are used to represent
 * these states.
 *
 * All states are identified by 'component ID', which is basically any integer.
 *
 * To publish states, call [.publishComponentState] or [.publishComponentStep] singleton functions.
 * To track states, call [.trackInBackground] singleton function.
 */
object ComponentLifecycle {
    private const val TAG = "ComponentLifecycle"

    // Note: all STATE_XXX must be also added to either NORMAL_STATES or STEP_STATES
    const val STATE_NONE = 0 // Component has been created, but didn't start creating anything
    const val STATE_CREATING = 1 // Component is in the progress of creation
    const val STATE_CREATE_STEP = 2 // Component is in the progress of creation with additional details
    const val STATE_CREATED = 3 // Component has finished creation
    const val STATE_DESTROYING = 4 // Component is in the progress of destruction
    const val STATE_DESTROY_STEP = 5 // Component is in the progress of destruction with additional details
    const val STATE_DESTROYED = 6 // Component has finished destruction

    // Note: all STATE_XXX must be also added to either NORMAL_STATES or STEP_STATES
    private val NORMAL_STATES = arrayOf(0, 1, 3, 4, 6)
    /**
     * CREATE_STEP and DESTROY_STEP; only publishComponentStep accepts these.
     */
    private val STEP_STATES = arrayOf(2, 5)

    // Note: all STATE_XXX must be added to TRANSITIONS map for validation
    private val TRANSITIONS = mapOf(
            STATE_NONE to arrayOf(STATE_CREATING),
            STATE_CREATING to arrayOf(STATE_CREATE_STEP, STATE_CREATED),
            STATE_CREATE_STEP to arrayOf(STATE_CREATE_STEP, STATE_CREATED),
            STATE_CREATED to arrayOf(STATE_DESTROYING),
            STATE_DESTROYING to arrayOf(STATE_DESTROY_STEP, STATE_DESTROYED),
            STATE_DESTROY_STEP to arrayOf(STATE_DESTROY_STEP, STATE_DESTROYED),
            STATE_DESTROYED to arrayOf()
    )

    /**
     * Map of component ID to the Subject holding its state
     */
    private val componentStateMap = LinkedHashMap<Int, Subject<LifecycleStateEvent>>()

    /**
     * Finds or creates a Subject for the given component ID
     *
     * @param componentId Component ID
     * @param requireExisting Set to 'true' if you want to throw an error whenever component doesn't exist
     */
    @Synchronized
    private fun findSubject(componentId: Int, requireExisting: Boolean): Subject<LifecycleStateEvent> {
        var foundSubject = componentStateMap[componentId]
        if (foundSubject == null) {
            if (requireExisting) {
                throw IllegalStateException("Could not find component with ID '" + componentId + "'. " +
                        "Make sure you published at least one state first")
            }

            // Subject is initialized with NONE state, so all future subscribers can receive it for any
            // published object.
            foundSubject = BehaviorSubject.createDefault<LifecycleStateEvent>(synthetic(componentId, STATE_NONE)).toSerialized()
            componentStateMap[componentId] = foundSubject // Update the map
        }
        return foundSubject!!
    }

    private fun synthetic(componentId: Int, state: Int): LifecycleStateEvent {
        return LifecycleStateEvent(componentId, state)
    }

    /**
     * Marks component's state, validating the transition from its current state.
     *
     * This function is thread-safe, be careful not to spam it in memory-crucial areas - it should
     * it used as 'function call' level.
     *
     * Note: you should always use [.publishComponentStep] if you have multiple states with the same
     * state type ([STATE_CREATING], for example).
     */
    @Synchronized
    fun publishComponentState(componentId: Int, state: Int) {
        // Step states and any integer that is not a known state end in IllegalArgumentException,
        // either from this check or from stateName while building its message.
        Preconditions.checkArgument(NORMAL_STATES.contains(state), "State '" + stateName(state)
                + "' is not valid. Check possible states in ComponentLifecycle, or use 'publish component step' function for incremental steps")

        // Publishing a normal state for a new ID registers it at NONE first, so the only
        // transition that can pass is to CREATING.
        val subject = findSubject(componentId, false)
        // Every subject starts with a NONE event and a BehaviorSubject keeps its latest value, so
        // this returns the current state at once.
        val previousState = subject.blockingFirst().state
        // Every state is a key in TRANSITIONS, so the lookup is never null. DESTROYED has no
        // exits, so an ID can only go through the lifecycle again after clear() or clearAll().
        Preconditions.checkState(TRANSITIONS[previousState]!!.contains(state),
                "Component '" + componentId + "' cannot transition from state '" + stateName(previousState) + "' to '" + stateName(state) + "'")
        subject.onNext(LifecycleStateEvent(componentId, state))
    }

    /**
     * Same as [.publishComponentState], but with multiple steps possible in the 'create' and
     * 'destroy' states (e.g. creating step 1, 2, 3 of 5 total steps)
     */
    @Synchronized
    fun publishComponentStep(componentId: Int, state: Int, @IntRange(from = 1) step: Int, @IntRange(from = 1) totalSteps: Int) {
        Preconditions.checkArgument(STEP_STATES.contains(state), "Step '" + stateName(state)
                + "' is not valid. Check possible step states in ComponentLifecycle, or use 'publish component state' function for normal states")

        // A step must follow CREATING, DESTROYING or an earlier step, so the ID must already
        // exist. An unknown ID throws IllegalStateException here instead of failing the transition
        // check from NONE.
        val subject = findSubject(componentId, true)
        val current = subject.blockingFirst()
        val previousState = current.state
        Preconditions.checkState(TRANSITIONS[previousState]!!.contains(state),
                "Component '" + componentId + "' cannot transition from state '" + stateName(previousState) + "' to '" + stateName(state) + "'")
        Preconditions.checkArgument(totalSteps > 0, "'Total steps' must be a positive integer'")
        Preconditions.checkArgument(step > 0, "'Step' must be a positive integer")
        Preconditions.checkArgument(step <= totalSteps, "'Step' must be less than or equal to 'total steps'")

        // A step state can only follow itself, CREATING or DESTROYING, so step counting starts
        // over in each phase. Within a phase steps must rise strictly with a fixed total: 1/5 then
        // 3/5 passes, 3/5 then 3/5 fails, 1/5 then 2/4 fails.
        if (previousState in STEP_STATES) {
            // Step states are only ever published as LifecycleStepEvent, so this cast holds.
            val previousStep = (current as LifecycleStepEvent).step
            Preconditions.checkArgument(previousStep < step, "Step '" + step + "' is not valid after step '" + previousStep + "'")
            Preconditions.checkArgument(totalSteps == (current as LifecycleStepEvent).totalSteps, "'Total steps' should not change between states")
        }
        subject.onNext(LifecycleStepEvent(componentId, state, step, totalSteps))
    }

    /**
     * The same as [.track], but tracks on background thread
     *
     * This function is thread-safe.
     */
    @Synchronized
    fun trackInBackground(componentId: Int): Observable<LifecycleStateEvent> {
        // The first emission is the current state, delivered on the lifecycles scheduler rather
        // than the calling thread.
        return findSubject(componentId, false).observeOn(CustomSchedulers.lifecycles())
    }

    /**
     * Watches for a component with the given ID.
     *
     * * If a component is found, it means that somebody already published its state.
     * * If a component is not found, it will automatically be placed in a memory
     * as a STATE_NONE in a [BehaviorSubject]. This allows all other non-existing components
     * to signal their change, instead of just resulting in error states.
     *
     * Always perform this operation in a background thread. You can use [.trackInBackground]
     * function for that.
     * This function is thread-safe.
     */
    @Synchronized
    fun track(componentId: Int): Subject<LifecycleStateEvent> {
        return findSubject(componentId, false)
    }

    /**
     * Gets the last state of the component or [.STATE_NONE] if it's not tracked yet
     */
    @Synchronized
    fun getLastState(componentId: Int): Int {
        // track() creates the subject if needed, and the subject always holds a value, so the
        // first item is the current state; an untracked ID gives STATE_NONE.
        return track(componentId).blockingFirst().state
    }

    /**
     * De-registers component from a stack, stopping any subscribers and allowing further re-subscribers
     * to start from NONE state.
     *
     * @return false if such component ID was not found
     */
    @Synchronized
    fun clear(componentId: Int): Boolean {
        val subject = componentStateMap.remove(componentId)
        // Completing ends current subscribers. A later call for the same ID builds a new subject
        // that starts from NONE, and the old subscribers never see it.
        subject?.onComplete()
        return subject != null
    }

    /**
     * Removes all stored components from the memory, completing their subscribers.
     */
    @Synchronized
    fun clearAll() {
        // Subscribers are completed before the map is emptied, so none of them is left waiting on
        // a subject that can no longer be reached.
        for (s in componentStateMap.values) {
            s.onComplete()
        }
        componentStateMap.clear()
    }

    @JvmStatic
    @Synchronized
    fun stateName(state: Int): String {
        when (state) {
            STATE_NONE -> return "NONE"
            STATE_CREATING -> return "CREATING"
            STATE_CREATE_STEP -> return "CREATE_STEP"
            STATE_CREATED -> return "CREATED"
            STATE_DESTROYING -> return "DESTROYING"
            STATE_DESTROY_STEP -> return "DESTROY_STEP"
            STATE_DESTROYED -> return "DESTROYED"
            else -> throw IllegalArgumentException("Unknown state '$state'")
        }
    }

    open class LifecycleStateEvent(open val component: Int, open val state: Int) {

        override fun toString(): String {
            return "'$component' Lifecycle: ${stateName(state).toLowerCase()}"
        }
    }

    class LifecycleStepEvent(component: Int, state: Int, step: Int, totalSteps: Int) : LifecycleStateEvent(component, state) {
        @IntRange(from = 1)
        val step: Int
        @IntRange(from = 1)
        val totalSteps: Int

        init {
            this.step = step
            this.totalSteps = totalSteps
        }

        override fun toString(): String {
            return "'${component}' Lifecycle: ${stateName(state).toLowerCase()}, step ${step}/${totalSteps}"
        }
    }
}
