/*
 * Starts a daemon thread that reads the GUI visibility settings for the chat, SIP account and IMS
 * account elements before the UI thread needs them, and reports progress as a step count.
 * Subscribers to stepsObservable see 0 until preload posts STEP_COUNT, which it does before the
 * lookups run.
 */
package com.lanvino.common.startup

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import kotlin.concurrent.thread

object MainActivityDependencies {
    const val STEP_COUNT = 1

    /**
     * BehaviorSubject replays the latest step to late subscribers, and it is serialized because
     * the preload thread feeds it.
     */
    private val stepsSubject : Subject<Int> = BehaviorSubject.createDefault(0).toSerialized()
    val stepsObservable : Observable<Int> = stepsSubject

    fun preload() {
        thread(isDaemon = true, name = "MainActivityDependencies") {
            // Make sure that the following dependencies are already created.
            // They will be used by MainActivity which is launched in another thread (UI).
            stepsSubject.onNext(STEP_COUNT)

            getGuiVisibility(EGuiElement.chat)
            getGuiVisibility(EGuiElement.sip_accounts)
            getGuiVisibility(EGuiElement.ims_accounts)
        }
    }

    private fun getGuiVisibility(guiElement : EGuiElement) : EGuiVisibility {
        // A missing map entry makes this cast throw on the preload thread.
        return BriaGraph.settings.getMap(ESetting.GuiVisibilities, EGuiElement::class.java, EGuiVisibility::class.java)[guiElement] as EGuiVisibility
    }
}
