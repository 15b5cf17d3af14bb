/*
 * Draws the presenter's most important call and sends button taps back to the presenter. It builds
 * the keypad once in onCreate, subscribes in onStart and unsubscribes in onStop. Each CALL_UPDATED
 * redraws everything through showCall, and NO_CALLS closes the activity. onResume and onPause
 * switch CallUiActive and the call heads, so they change exactly while the screen is in front.
 */
package com.lanvino.voip.ui.call.screens

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.annotation.MainThread
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.helpers.CallUiActive
import com.lanvino.common.uiframework.presenters.IPresenterObserver
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.misc.ECallScreenList
import com.lanvino.voip.ui.call.presenters.CallPresenter

/**
 * Shows the remote party and the state of the most important call, with answer (while it rings),
 * hold / resume, mute, speaker, a DTMF keypad, the call's statistics and hang up. The activity
 * closes once no call is left. While it is shown, CallUiActive is set and the call heads are hidden.
 */
@Layout(R.layout.call_screen)
class CallScreen : AbstractScreen<CallPresenter>() {

    /**
     * The framework fills these from the layout, and views marked Clickable send their taps to
     * onClick.
     */
    @InjectView(R.id.call_remote_name)
    private lateinit var mRemoteName: TextView

    @InjectView(R.id.call_state)
    private lateinit var mState: TextView

    @Clickable
    @InjectView(R.id.call_answer)
    private lateinit var mAnswer: Button

    @Clickable
    @InjectView(R.id.call_hold)
    private lateinit var mHold: ToggleButton

    @Clickable
    @InjectView(R.id.call_mute)
    private lateinit var mMute: ToggleButton

    @Clickable
    @InjectView(R.id.call_speaker)
    private lateinit var mSpeaker: ToggleButton

    /**
     * Its checked state alone decides whether the DTMF pad shows.
     */
    @Clickable
    @InjectView(R.id.call_keypad)
    private lateinit var mKeypad: ToggleButton

    @InjectView(R.id.call_dtmf_pad)
    private lateinit var mDtmfPad: GridLayout

    @Clickable
    @InjectView(R.id.call_stats)
    private lateinit var mStats: Button

    @Clickable
    @InjectView(R.id.call_hangup)
    private lateinit var mHangUp: Button

    override fun getPresenterClass(): Class<CallPresenter> = CallPresenter::class.java

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Builds twelve keys in the order "123456789*0#", and each key sends its own character,
        // for example "*", as a one-character string.
        for (digit in DTMF_DIGITS) {
            val key = Button(activity)
            key.text = digit.toString()
            key.setOnClickListener { presenter.sendDtmf(digit.toString()) }
            mDtmfPad.addView(key)
        }
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this as IPresenterObserver)
        // Events arrive only on change, so the current state is drawn right after subscribing.
        showCall()
    }

    @MainThread
    override fun onResume() {
        super.onResume()
        CallUiActive.setActive(true)
        BriaGraph.callHeads.hideCallHeads()
    }

    @MainThread
    override fun onPause(finishing: Boolean) {
        // Undoes onResume before the base pause runs.
        CallUiActive.setActive(false)
        BriaGraph.callHeads.showCallHeads()
        super.onPause(finishing)
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Only CallPresenter.Events are expected, so any other type fails this cast.
        when (event.type as CallPresenter.Events) {
            CallPresenter.Events.CALL_UPDATED -> showCall()
            CallPresenter.Events.NO_CALLS -> activity.finish()
        }
    }

    @MainThread
    override fun onClick(v: View) {
        when (v.id) {
            R.id.call_answer -> presenter.answer()
            R.id.call_hold -> presenter.toggleHold()
            R.id.call_mute -> presenter.toggleMute()
            R.id.call_speaker -> presenter.toggleSpeaker()
            // The ToggleButton has already flipped when onClick runs, so the redraw reads the new
            // checked state and shows or hides the pad.
            R.id.call_keypad -> showCall()
            R.id.call_hangup -> presenter.hangUp()
            // Opens the stats screen in a dialog over the call.
            R.id.call_stats -> ScreenHolderDialog.builder(activity).screen(ECallScreenList.CALL_STATS).style(-1).build().show()
            else -> super.onClick(v)
        }
    }

    private fun showCall() {
        val call = presenter.call
        // The call can be gone by the time of a redraw, and then the screen closes.
        if (call == null) {
            activity.finish()
            return
        }
        val name = call.remoteDisplayName
        // Falls back to the remote user when the display name is null or empty, so a call from
        // "alice" with no name shows "alice".
        mRemoteName.text = if (name.isNullOrEmpty()) call.remoteUser else name
        val state = call.state
        // A hold from either side shows as on hold, but the hold toggle reflects only the local
        // hold.
        val onHold = call.isLocalHold || call.isRemoteHold
        // Any state other than the three listed shows the ended text.
        mState.text = when (state) {
            CallInfo.ECallState.INCOMING -> getString(R.string.tIncomingCall)
            CallInfo.ECallState.OUTGOING -> getString(R.string.tOutgoingCall)
            CallInfo.ECallState.ACTIVE -> getString(if (onHold) R.string.tCallOnHold else R.string.tCallInProgress)
            else -> getString(R.string.tCallEnded)
        }
        val ringing = state == CallInfo.ECallState.INCOMING
        val active = state == CallInfo.ECallState.ACTIVE
        mAnswer.visibility = if (ringing) View.VISIBLE else View.GONE
        // Answer appears and hang up reads Decline only while the call rings.
        mHangUp.text = getString(if (ringing) R.string.tDecline else R.string.tCallHangUp)
        mHold.isEnabled = active
        mHold.isChecked = call.isLocalHold
        mMute.isChecked = presenter.isMuted
        mSpeaker.isChecked = presenter.isSpeakerOn
        mKeypad.isEnabled = active
        // Hold and the keypad work only on an active call. Leaving that state hides the pad but
        // keeps the keypad toggle checked, so the pad shows again once the call is active.
        mDtmfPad.visibility = if (active && mKeypad.isChecked) View.VISIBLE else View.GONE
    }

    override fun getTitle(): String? = ""

    companion object {
        private const val DTMF_DIGITS = "123456789*0#"
    }
}
