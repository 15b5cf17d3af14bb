/*
 * Hosts a push-to-talk flow of inner screens inside one coordinator layout and keeps its own back
 * stack of screen enums. The stack lives in the companion object, so every instance shares it and
 * it outlives a recreated screen. onCreate opens the channels screen when the stack is empty, and
 * otherwise shows the top entry again. All navigation goes through the inner Navigation object,
 * reached via flow(): its goTo pushes the branded enum and shows it synchronously in mLayout,
 * while goBack and goUp pop entries before showing the next one.
 */
package com.lanvino.voip.ui.main.coordinator

import android.os.Bundle
import android.view.ViewGroup

import androidx.annotation.MainThread

import com.lanvino.common.uiframework.activities.EActivityState
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

import java.util.HashSet
import java.util.Stack

@Layout(R.layout.ptt_only_coordinator_screen)
class PushToTalkCoordinatorScreen : AbstractScreen<PushToTalkCoordinatorPresenter>(), ICoordinator {
    // region Constants
    companion object {
        private const val TAG = "PushToTalkCoordinatorScreen"

        /**
         * Its top entry is the inner screen currently shown, and resolveState reads it to restore
         * that screen after recreation.
         */
        private val mStack = Stack<IScreenEnum>()
    }
    // endregion

    // region Overrides
    override fun getPresenterClass(): Class<PushToTalkCoordinatorPresenter> {
        return PushToTalkCoordinatorPresenter::class.java
    }

    public override fun onPresenterEvent(event: PresenterEvent) {
        Log.d(TAG, "OnPresenterEvent $event")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resolveState()
    }

    private fun resolveState() {
        if (mStack.isEmpty()) {
            flow().goTo(EScreenList.PTT_ONLY_CHANNELS)
        } else {
            val screen = mStack.peek()
            // Passing false for history keeps the restored top entry from being pushed a second
            // time.
            mNavigation.goTo(screen, Bundle(), false)
        }
    }

    @MainThread
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // Delegates to Navigation.goBack through the proxy, so false means there was nothing left
        // to go back to.
        return flow().goBack()
    }

    override fun getTitle(): String? {
        return null
    }

    override fun getVisibleScreens(): Set<IScreenEnum> {
        val screens = HashSet<IScreenEnum>()
        // Only the coordinator's own descriptor is reported, not the inner screen on top of the
        // stack.
        screens.add(mDescriptor)
        return screens
    }

    override fun flow(): INavigationFlow.NavigationProxy {
        return INavigationFlow.NavigationProxy(mNavigation, null)
    }

    override fun flow(extras: Bundle?): INavigationFlow.NavigationProxy {
        return flow().withBundle(extras)
    }

    override fun getIntentHandler(): AbstractIntentHandler? {
        return null
    }
    // endregion

    // region Internal. Navigation in coordinator inner contents.
    private val mNavigation = Navigation()

    inner class Navigation : INavigationFlow {

        override fun goBack(extras: Bundle?): Boolean {
            if (mStack.isEmpty())
                return false
            val currentScreen = mStack.peek()
            // A level-1 screen is a root of the flow: it may consume back itself, but it is never
            // popped, so the stack keeps that entry.
            if (mScreenManager.getHierarchyLevel(currentScreen) == 1) {
                val currentScreenObj = mScreenManager.getScreen(currentScreen)
                return currentScreenObj != null && currentScreenObj.onBackPressed(false)
            }
            val currentScreenObj = mScreenManager.getScreen(currentScreen)
            if (currentScreenObj != null && currentScreenObj.onBackPressed(false)) {
                return true
            }
            mStack.pop()// drop current screen from backstack and navigate to next one from the front
            val parentScreen = currentScreen.parent
            // The previous entry is already in history, so it is shown without pushing. The parent
            // is the fallback, and it is pushed only when the stack holds no previous entry.
            var screenToGo: IScreenEnum? = if (mStack.isEmpty()) null else mStack.peek()
            // Example: with stack [A, B] and B not consuming back, B is popped, A is peeked and
            // shown with addToHistory false, leaving [A]; with [B] alone the stack empties, and
            // B's parent is shown and pushed.
            if (screenToGo == null)
                screenToGo = parentScreen
            if (screenToGo == null) {
                return false
            }
            goTo(screenToGo, extras ?: Bundle(), mStack.isEmpty())
            return true
        }

        override fun goUp(extras: Bundle?): Boolean {
            if (mStack.isEmpty())
                return false
            val currentScreen = mStack.peek()
            // Up from a root is refused and the stack is untouched; below the root, the current
            // entry is popped and its parent is shown and pushed.
            if (mScreenManager.getHierarchyLevel(currentScreen) == 1) {
                return false
            }
            mStack.pop()
            val parent = currentScreen.parent
            goTo(parent!!, extras ?: Bundle(), true)
            return true
        }

        override fun goTo(screenEnum: IScreenEnum, extras: Bundle?) {
            goTo(screenEnum, extras, true)
        }

        fun goTo(screenEnum: IScreenEnum, extras: Bundle?, addToHistory: Boolean) {
            // When the screen or activity is already destroyed, the activity is finished instead,
            // nothing is shown and the stack is left unchanged.
            if (state == AbstractScreen.EScreenState.DESTROYED || mScreenManager.activityState == EActivityState.DESTROYED) {
                val screenState = state.toString()
                val activityState = mScreenManager.activityState
                Log.w("PhoneCoordinatorScreen", "Coordinator navigation failed. Screen state: $screenState, activity state: $activityState")
                // screen or activity is already destroyed, abort by finishing the activity
                activity.finish()
                return
            }

            // The branded enum, not the requested one, is pushed, so later peeks in goBack, goUp
            // and resolveState return exactly what was shown.
            val brandedScreen = screenManager.screenBranding.brand(screenEnum)
            if (addToHistory)
                mStack.push(brandedScreen)
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            screenManager.synchronousShow(brandedScreen, mLayout, layoutParams, extras)
        }
    }
    // endregion
}
