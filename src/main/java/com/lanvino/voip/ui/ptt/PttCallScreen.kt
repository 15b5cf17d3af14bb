/*
 * Drives the full-screen push-to-talk call UI: it turns the presenter's PTT session stream into
 * the main label, status line, mic button images, mute icon and two-way-call button, and turns
 * touches back into presenter calls. Subscriptions are made in onStart on background or main
 * schedulers and collected in mStartStopDisposables. Visibility is reported to the PTT call head
 * in onCreate, onStart and onStop, and onStop also ends any talk spurt. Closing, minimizing to the
 * call head and the overlay-permission round trip all end in finishActivity, which removes the
 * task. Dialog ids map to the mute choices, audio device choice or overlay-permission prompt in
 * createDialog.
 */
package com.lanvino.voip.ui.ptt

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.showManageOverlayPermissionActivity
import com.lanvino.common.pushtotalk.PttCallHead
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.mapForMicButton
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

@Layout(R.layout.ptt_coordinator_screen_layout)
public class PttCallScreen : AbstractScreen<PttCallPresenter>(), ICoordinator {
    /**
     * Log tag shared by every log and CrashInDebug report in this screen.
     */
    private val TAG = "PttCallScreen"

    /**
     * Handled in onClick: taps are ignored while the local user is talking, otherwise they toggle
     * mute through the presenter.
     */
    @InjectView(R.id.ptt_coordinator_mute)
    @Clickable
    private lateinit var mMuteButton: ImageView

    /**
     * Minimize control; a tap leads to showCallHead unless the local user is talking.
     */
    @InjectView(R.id.ptt_coordinator_call_head)
    private lateinit var mPttCallhead: ImageView

    /**
     * Press-and-hold mic; its touch listener maps DOWN to tapHold and UP or CANCEL to tapRelease.
     */
    @InjectView(R.id.ptt_coordinator_mic_button)
    private lateinit var mPttButton: ImageView

    @InjectView(R.id.ptt_coordinator_mic_halo)
    private lateinit var micHalo: ImageView

    @InjectView(R.id.ptt_coordinator_settings)
    @Clickable
    private lateinit var moreSettings: ImageView

    /**
     * Ends the session and closes the screen.
     */
    @InjectView(R.id.ptt_coordinator_end_broadcast)
    private lateinit var mPttClose: Button

    @InjectView(R.id.ptt_coordinator_main_text)
    private lateinit var mMainText: TextView

    @InjectView(R.id.ptt_coordinator_status)
    private lateinit var mSubText: TextView

    /**
     * Hidden until getSipUriForTwoWayCall emits a value.
     */
    @InjectView(R.id.ptt_coordinator_two_way_call)
    private lateinit var mTwoWayCall: ImageView
    /**
     * Dialog ids passed to showDialog and matched again in createDialog; the three values must
     * stay distinct.
     */
    private val MUTE_DIALOG = 1
    private val MISSING_DRAW_OVER_APPS_DIALOG = 2
    private val AUDIO_DEVICE_CHOICE = 3

    /**
     * Read from BriaGraph on each access rather than cached; used in onActivityResult to show the
     * floating call head.
     */
    private val pttCallHead: PttCallHead
        get() = BriaGraph.pttCallHead

    private val mNavigation = Navigation()
    /**
     * Last SIP URI emitted for the two-way call; starts empty and is not cleared when a later
     * emission has no value, only the button is hidden.
     */
    private var mSipUriForTwoWayCall = ""

    private val permissionChecker: PermissionChecker
        get() = BriaGraph.permissionChecker

    override fun getPresenterClass(): Class<PttCallPresenter> {
        return PttCallPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        Log.d(TAG, "OnPresenterEvent " + event);
    }

    override fun flow(): INavigationFlow.NavigationProxy {
        // Wraps the Navigation instance; flow(Bundle) adds the bundle on top of this same proxy.
        return INavigationFlow.NavigationProxy(mNavigation, null)
    }

    override fun flow(b: Bundle?): INavigationFlow.NavigationProxy {
        return flow().withBundle(b)
    }

    override fun getTitle(): String? {
        return ""
    }

    /**
     * Reports only this screen's own descriptor as visible.
     */
    override fun getVisibleScreens(): Set<IScreenEnum> {
        val setOfScreens = HashSet<IScreenEnum>()
        setOfScreens.add(mDescriptor)
        return setOfScreens
    }

    override fun getIntentHandler(): AbstractIntentHandler? = null

    /**
     * Posts finishActivity through ThreadExecutors.scheduleForegroundWork instead of calling it
     * inline from the callback. It is held in a field so the screen keeps its own reference to the
     * observer it attaches in onCreate.
     */
    private val mCloseDialogObserver = object : PttConversations.ICloseDialog {
        override fun closeDialogRequested() {
            ThreadExecutors.scheduleForegroundWork { finishActivity() }
        }
    }

    /**
     * Emits visibility and text for the main label. No session hides it; a channel shows its
     * channelId, and a one-to-one session shows the peer's name as chosen by
     * getCallerNameForDisplay.
     */
    private fun getMainTextObservable(): Observable<Pair<Boolean, String>> {
        return presenter.pttConversations.sessionObservable.map { state ->
            when (state) {
                PttConversations.PttSession.None -> false to ""
                is PttConversations.PttSession.Some -> {
                    true to when (val sessionKind = state.sessionKind) {
                        is PttConversations.PttSession.Some.SessionKind.Channel -> sessionKind.channelId
                        is PttConversations.PttSession.Some.SessionKind.OneToOne -> getCallerNameForDisplay(sessionKind.identity)
                    }
                }
            }
        }
    }

    /**
     * Emits visibility and text for the status line. It stays hidden for no session, any tentative
     * session and an idle ongoing one. Otherwise it shows connecting, disconnecting, a prompt for
     * outgoing Active or Talking, or who is talking for incoming.
     */
    private fun getSubTextObservable(): Observable<Pair<Boolean, String>> {
        return presenter.pttConversations.sessionObservable.map { state ->
            when (state) {
                PttConversations.PttSession.None -> false to ""
                is PttConversations.PttSession.Some.Tentative -> {
                    when (state.sessionKind) {
                        is PttConversations.PttSession.Some.SessionKind.Channel -> false to ""
                        is PttConversations.PttSession.Some.SessionKind.OneToOne -> false to ""
                    }
                }
                is PttConversations.PttSession.Some.Ongoing -> {
                    when (state.state) {
                        PttConversations.PttSession.Some.Ongoing.State.Idle -> false to ""
                        PttConversations.PttSession.Some.Ongoing.State.Initiated -> true to activity.getString(
                            R.string.tPttConnecting
                        )
                        PttConversations.PttSession.Some.Ongoing.State.Active -> {
                            when (val direction = state.direction) {
                                is PttConversations.PttSession.Some.Ongoing.Direction.Outgoing -> true to activity.getString(
                                    R.string.tPttPressAndHoldToTalk
                                )
                                is PttConversations.PttSession.Some.Ongoing.Direction.Incoming -> {
                                    val callerNameForDisplay =
                                        getCallerNameForDisplay(direction.identity)
                                    // An identity with a blank display name and an empty username
                                    // gives an empty string, so the status line is hidden rather
                                    // than showing a nameless sentence.
                                    when (callerNameForDisplay.isNotEmpty()) {
                                        true -> true to activity.getString(
                                            R.string.tPttUserIsTalking,
                                            getCallerNameForDisplay(direction.identity)
                                        )
                                        else -> false to ""
                                    }
                                }
                            }
                        }
                        // Talking differs from Active only in the outgoing text, which says speak
                        // now instead of press and hold.
                        PttConversations.PttSession.Some.Ongoing.State.Talking -> {
                            when (val direction = state.direction) {
                                PttConversations.PttSession.Some.Ongoing.Direction.Outgoing -> true to activity.getString(
                                    R.string.tPttSpeakNow
                                )
                                is PttConversations.PttSession.Some.Ongoing.Direction.Incoming -> {
                                    val callerNameForDisplay =
                                        getCallerNameForDisplay(direction.identity)
                                    when (callerNameForDisplay.isNotEmpty()) {
                                        true -> true to activity.getString(
                                            R.string.tPttUserIsTalking,
                                            callerNameForDisplay
                                        )
                                        else -> false to ""
                                    }
                                }
                            }
                        }
                        PttConversations.PttSession.Some.Ongoing.State.Ending -> true to activity.getString(
                            R.string.tPttDisconnecting
                        )
                    }
                }
            }
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Reported again in onStart because onStop sets it to false, so returning to the screen
        // must turn it back on.
        presenter.pttCallHead.notifyPttActivityVisible(true)

        presenter.pttConversations.getCloseDialogObservable().attachWeakObserver(mCloseDialogObserver)

        // Returning true on ACTION_DOWN is what lets this view keep receiving the later UP or
        // CANCEL of the same gesture. CANCEL is treated like UP so an interrupted gesture still
        // releases the talk button.
        mPttButton.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                tapHold();
                return@setOnTouchListener true
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                tapRelease()
                return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }

        mTwoWayCall.setOnClickListener {
            Log.d(TAG, "Two way call  button pressed.")
            // blockingFirst blocks the calling thread until the session stream yields an item,
            // then the tap is checked against that state.
            val state = presenter.pttConversations.sessionObservable.blockingFirst()
            if (state.isLocalUserTalking()) {
                Log.w(TAG, "Outgoing and talking. Let's ignore this tap.")
                return@setOnClickListener
            }
            startTwoWayCall()
        }

        mPttClose.setOnClickListener {
            Log.d(TAG, "Close button pressed.")
            // The activity is finished first, then the session is terminated.
            finishActivity()
            presenter.pttConversations.terminateSession()
        }

        // Minimizing follows the same talking guard as the two-way call and mute taps.
        mPttCallhead.setOnClickListener {
            Log.d(TAG, "Minimize button pressed.")
            val state = presenter.pttConversations.sessionObservable.blockingFirst()
            if (state.isLocalUserTalking()) {
                Log.w(TAG, "Outgoing and talking. Let's ignore this tap.")
                return@setOnClickListener
            }
            showCallHead()
        }
    }

    override fun onStart(b: Bundle?) {
        super.onStart(b)
        presenter.onStart()
        presenter.pttCallHead.notifyPttActivityVisible(true)

        // The mic images are computed on the computation scheduler with the buddy list and a
        // contacts-search callback, then assigned on the main thread because views may only be
        // touched there.
        presenter
            .pttConversations
            .sessionObservable
            .observeOn(Schedulers.computation())
            .map { state -> state.mapForMicButton(presenter.xmppBuddies, BriaGraph::startContactsSearch) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { images ->
                    images.assignImagesToButtons(
                        micHalo,
                        mPttButton,
                        GlideApp.with(activity as FragmentActivity)
                    )
                },
                { CrashInDebug.with(TAG, it) })
            .addTo(mStartStopDisposables)

        // Uses INVISIBLE rather than GONE, so the label keeps its space in the layout when hidden.
        getMainTextObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (visible, text) ->
                    mMainText.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                    mMainText.text = text
                },
                { CrashInDebug.with(TAG, it) })
            .addTo(mStartStopDisposables)

        getSubTextObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (visible, text) ->
                    mSubText.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                    mSubText.text = text
                },
                { CrashInDebug.with(TAG, it) })
            .addTo(mStartStopDisposables)

        // Only swaps the mute icon; the mute state itself is changed in onClick and the mute
        // dialog.
        presenter.pttMute.isMutedObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(
            { isMuted ->
                mMuteButton.setImageResource(
                    if (isMuted) R.drawable.ic_ptt_toolbar_muted
                    else R.drawable.ic_ptt_toolbar_mute
                )
            },
            { CrashInDebug.with(TAG, it) }).addTo(mStartStopDisposables)

        // Each emission either stores the URI and shows the button, or hides the button and leaves
        // the stored URI as it was.
        presenter.getSipUriForTwoWayCall().observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                if (it.hasValue) {
                    mTwoWayCall.setVisible(true)
                    mSipUriForTwoWayCall = it.value
                } else {
                    mTwoWayCall.setVisible(false)
                }
            },
            { CrashInDebug.with(TAG, it) }).addTo(mStartStopDisposables)
    }


    override fun onStop(b: Boolean) {
        super.onStop(b);
        // Ends any talk spurt while hidden, because a finger-up on the mic button can no longer
        // reach this screen once it stops.
        presenter.pttCallHead.notifyPttActivityVisible(false)
        presenter.pttConversations.stopTalkSpurt()
    }

    /**
     * Navigation.goBack always returns false, so unless the proxy reports a successful back step,
     * the activity finishes and MainActivity is started. The event is always reported as handled.
     */
    override fun onBackPressed(b: Boolean): Boolean {
        if (!flow().goBack()) {
            activity.finish()
            val intent = Intent(activity, MainActivity::class.java)
            activity.startActivity(intent)
        }
        return true
    }

    /**
     * finishAndRemoveTask also drops the task from the recent apps list, not just this activity.
     */
    internal fun finishActivity() {
        Log.d(TAG, "Hide ptt screen")
        activity.finishAndRemoveTask()
    }

    private fun startTwoWayCall() {
        Log.d(TAG, "Two way call requested.")

        // Passes the last stored URI; the button that calls this is only shown after a URI has
        // been emitted.
        presenter.pttConversations.startTwoWayCall(mSipUriForTwoWayCall)
    }

    private fun tapRelease() {
        Log.d(TAG, "tapRelease")
        presenter.pttConversations.handleTapRelease()
    }

    private fun tapHold() {
        Log.d(TAG, "tapHold")
        // Without the microphone permission, the press only requests it and returns, so talking
        // does not start until a later press after the grant.
        if (!PermissionHandler.checkPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            Log.d(TAG, "Microphone permission is missing.")
            // 302 is the request code for the microphone permission
            requestPermission(
                Manifest.permission.RECORD_AUDIO,
                302,
                getString(R.string.tMicrophonePermission)
            )
            return
        }
        presenter.pttConversations.handleTapHold()
    }

    /**
     * Falls back to the username when the display name is empty or whitespace only; for example a
     * display name of three spaces yields the username.
     */
    private fun getCallerNameForDisplay(identity: PttIdentity): String {
        if (!identity.displayName.isBlank()) {
            return identity.displayName
        }
        return identity.username
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ptt_coordinator_settings -> {
                Log.d(TAG, "Settings button pressed.")
                showDialog(AUDIO_DEVICE_CHOICE)
            }
            R.id.ptt_coordinator_mute -> {
                Log.d(TAG, "Mute button pressed.")
                // Same talking guard as the other buttons, using the first item of the session
                // stream.
                val state = presenter.pttConversations.sessionObservable.blockingFirst()
                if (state.isLocalUserTalking()) {
                    Log.w(TAG, "Outgoing and talking. Let's ignore this tap.")
                    return
                }

                // Unmuting happens directly, while muting goes through the PTT_MUTE_CHOICES
                // dialog.
                when (presenter.pttMute.isMuted) {
                    true -> presenter.pttMute.unmute()
                    false -> showDialog(MUTE_DIALOG)
                }
            }
        }
        // The base class still gets every click after the settings and mute cases are handled
        // here.
        super.onClick(v)
    }

    /**
     * The optional data bundle is forwarded to both screen-hosting dialogs; ids not known here
     * fall through to the base class.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            MUTE_DIALOG -> {
                ScreenHolderDialog.builder(activity)
                    .screen(EPttScreenList.PTT_MUTE_CHOICES)
                    .style(8)
                    .bundle(data)
                    .build()
            }
            AUDIO_DEVICE_CHOICE -> {
                ScreenHolderDialog.builder(activity)
                    .screen(EPttScreenList.PTT_AUDIO_DEVICE_CHOICE)
                    .style(8)
                    .bundle(data)
                    .build()
            }
            // The Grant button opens the system overlay-permission screen with request code 4, and
            // onActivityResult checks that result. Dismiss only closes the dialog.
            MISSING_DRAW_OVER_APPS_DIALOG -> {
                val builder = AlertDialog.Builder(activity)
                builder
                    .setMessage(getString(R.string.tPttDrawOverOtherAppsPermissionIsMissing))
                    .setCancelable(true)
                    .setPositiveButton(R.string.tGrant,
                        DialogInterface.OnClickListener { dialog, which ->
                            // 4 is the request code checked in onActivityResult
                            showManageOverlayPermissionActivity(
                                activity,
                                4
                            )
                        })
                    .setNegativeButton(R.string.tDismiss,
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                builder.create()
            }
            else -> super.createDialog(which, data)
        }
    }

    /**
     * With overlay permission already granted, minimizing just finishes the activity; otherwise
     * the user is asked for it first.
     */
    private fun showCallHead() {
        if (permissionChecker.specialPermissions.canDrawOverlays()) {
            finishActivity()
        } else {
            showDialog(MISSING_DRAW_OVER_APPS_DIALOG)
        }
    }

    override fun onActivityResult(a: Activity, requestCode: Int, resultCode: Int, i: Intent?) {
        super.onActivityResult(a, requestCode, resultCode, i)
        Log.d(TAG, "onActivityResult")
        // Only results for the overlay request code from the Grant button are handled. A grant
        // closes the screen and shows the floating call head, while a refusal leaves the screen
        // open.
        if (requestCode == 4) {
            if (permissionChecker.specialPermissions.canDrawOverlays()) {
                Log.d(TAG, "Granted.")
                finishActivity()
                pttCallHead.showPttCallHead()
            } else {
                Log.d(TAG, "Still not available.")
            }
        }
    }

    /**
     * Minimal navigation for this single-screen coordinator: goBack always reports false, which
     * sends onBackPressed to its fallback, and goUp always reports true.
     */
    inner class Navigation : INavigationFlow {
        override fun goTo(screenEnum: IScreenEnum, b: Bundle?) {
            TODO()
        }

        override fun goBack(b: Bundle?): Boolean {
            return false
        }

        override fun goUp(b: Bundle?): Boolean {
            return true
        }
    }
}
