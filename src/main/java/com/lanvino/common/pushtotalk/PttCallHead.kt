/*
 * Keeps a floating push-to-talk call head in a system overlay window. It is shown while a session
 * exists and the push-to-talk activity is not on screen. The init block derives that visibility
 * from pttConversations.sessionObservable and pttActivityVisibleSubject, and createPttCallHeadView
 * builds the window on the first show if overlay permission is granted. The mic button forwards
 * press and release to pttConversations, while the drag handle moves the window and reveals a
 * hangup strip at the bottom of the screen. Dropping the head on that strip's icon ends the
 * session; the state shared across these steps is headsUpContainerView, mStartPoint and
 * isTouchingHangupIcon.
 */
package com.lanvino.common.pushtotalk

import android.annotation.SuppressLint
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import androidx.annotation.Size
import androidx.core.content.ContextCompat

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit

class PttCallHead(private val application: Application,
                  private val permissionChecker: PermissionChecker,
                  private val systemServices: SystemServices,
                  private val contactsApi: ContactsApiImpl,
                  private val xmppBuddies: XmppBuddies,
                  private val pttConversations: PttConversations) {

    /**
     * Stays null until createPttCallHeadView gets past the overlay permission check;
     * showPttCallHead uses null to decide whether to build the views, and hidePttCallHead returns
     * early on null.
     */
    private var headsUpContainerView: ViewGroup? = null
    /**
     * Window position applied when an already built call head is shown again; it starts equal to
     * the x and y set in createLayoutParams and is replaced only when the head is dropped on the
     * hangup icon.
     */
    private var mStartPoint = Point(50, 100)

    private val windowManager: WindowManager
        get() = systemServices.applicationWindowManager

    private val TAG = "PttCallHead"

    /**
     * These lateinit views are assigned only in createPttCallHeadView, in the same run that makes
     * headsUpContainerView non-null, which is what keeps hidePttCallHead from reaching
     * hideHangupView before hangupIcon exists.
     */
    private lateinit var dragHandle: ImageView
    private lateinit var expandToActivity: ImageView
    private lateinit var hangUpView: ViewGroup
    private lateinit var hangupIcon: Button
    private lateinit var micHalo: ImageView
    private lateinit var micOrAvatar: ImageView
    /**
     * Defaults to false, so combineLatest can emit as soon as the session observable does;
     * toSerialized lets notifyPttActivityVisible be called from any thread.
     */
    private val pttActivityVisibleSubject: Subject<Boolean> = BehaviorSubject.createDefault<Boolean>(false).toSerialized()
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Set and cleared by updateTouchRegion during a drag; the release branch of
     * PttCallHeadMoveListener reads it to decide whether to end the session.
     */
    private var isTouchingHangupIcon: Boolean = false

    /**
     * Kept as fields so this object holds a reference to each observer for as long as it lives;
     * both post their work through ThreadExecutors.scheduleForegroundWork instead of touching
     * views on the calling thread.
     */
    private val closeDialogObserver = object: PttConversations.ICloseDialog {
        override fun closeDialogRequested() {
            ThreadExecutors.scheduleForegroundWork(Runnable { hidePttCallHead() })
        }
    }

    private val showDialogObserver = object: PttConversations.IShowCallHead {
        override fun showCallHeadRequested() {
            ThreadExecutors.scheduleForegroundWork(Runnable { showPttCallHead() })
        }
    }

    /**
     * Visible means a session other than None and no visible activity, so an active session with
     * the activity open gives false and hides the head; the 250 ms debounce passes on only the
     * last value of a quick burst of changes.
     */
    init {
        pttConversations.sessionObservable
                .map { state -> state != PttConversations.PttSession.None }
                .let { callHeadVisibleByStateObservable ->
                    Observables.combineLatest(callHeadVisibleByStateObservable, pttActivityVisibleSubject) { callHeadVisibleByState, pttActivityVisible ->
                        callHeadVisibleByState && !pttActivityVisible
                    }
                }
                .debounce(250L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ visible ->
                    if(visible) {
                        showPttCallHead()
                    } else {
                        hidePttCallHead()
                    }
                }, { throwable -> CrashInDebug.with(TAG, throwable) })
                .addTo(disposables)
    }

    /**
     * Passing true hides the call head once the debounce settles, even while a session is active.
     */
    fun notifyPttActivityVisible(isVisible: Boolean) {
        pttActivityVisibleSubject.onNext(isVisible)
    }

    /**
     * Returning before anything is assigned leaves headsUpContainerView null, so a later
     * showPttCallHead tries again.
     */
    private fun createPttCallHeadView() {
        Log.d(TAG, "createPttCallHeadView")
        if (!permissionChecker.specialPermissions.canDrawOverlays()) {
            Log.i(TAG, "Cannot draw overlays.")
            return
        }

        pttConversations.getCloseDialogObservable().attachWeakObserver(closeDialogObserver);
        pttConversations.getShowDialogObservable().attachWeakObserver(showDialogObserver);

        headsUpContainerView = LayoutInflater.from(application).inflate(R.layout.ptt_call_head, null, false) as ViewGroup
        dragHandle = headsUpContainerView!!.findViewById<View>(R.id.ptt_call_head_move) as ImageView
        dragHandle.setBackgroundColor(ContextCompat.getColor(application, R.color.ptt_channel_pinned_background))
        dragHandle.setBackground(ContextCompat.getDrawable(application, R.drawable.circle))
        dragHandle.setOnTouchListener(PttCallHeadMoveListener())
        expandToActivity = headsUpContainerView!!.findViewById<View>(R.id.ptt_call_head_expand) as ImageView
        expandToActivity.setBackgroundColor(ContextCompat.getColor(application, R.color.ptt_channel_pinned_background))
        expandToActivity.setBackground(ContextCompat.getDrawable(application, R.drawable.circle))
        expandToActivity.setOnClickListener { handleExpandToActivityClick() }

        micHalo = headsUpContainerView!!.findViewById<View>(R.id.ptt_call_head_halo) as ImageView
        micOrAvatar = headsUpContainerView!!.findViewById<View>(R.id.ptt_call_head_avatar_or_mic) as ImageView
        // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view;
        // ACTION_CANCEL also counts as a release, so talking stops when the system takes the
        // gesture away.
        micOrAvatar.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, "tapHold")
                    pttConversations.handleTapHold()
                    return true
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    Log.d(TAG, "tapRelease")
                    pttConversations.handleTapRelease()
                    return true
                }
                return false
            }
        })

        val layoutParams = createLayoutParams()
        windowManager.addView(headsUpContainerView, layoutParams)
        // Maps each session to button images on a computation thread, then applies them on the
        // main thread, because the views may only be touched there.
        pttConversations.sessionObservable
                .observeOn(Schedulers.computation())
                .map { session: PttConversations.PttSession -> session.mapForMicButton(xmppBuddies) { BriaGraph.startContactsSearch()} }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { images: PttMicButtonImages -> images.assignImagesToButtons(micHalo, micOrAvatar, GlideApp.with(micHalo)) },
                        { throwable: Throwable? -> CrashInDebug.with(TAG, throwable) }
                )
                .addTo(disposables)
        // We could lazily create this when it was needed.
        hangUpView = LayoutInflater.from(application).inflate(R.layout.ptt_call_head_hangup, null, false) as ViewGroup
        hangupIcon = hangUpView.findViewById<View>(R.id.ptt_call_head_hangup_icon) as Button
        hangUpView.layoutParams = createHangupViewParams()
        // The hangup strip is added to the window manager now but left GONE until a drag passes
        // the touch slop.
        windowManager.addView(hangUpView, hangUpView.layoutParams)
        hangUpView.visibility = View.GONE
    }

    /**
     * Returns early if the head is already visible or overlay permission is missing; otherwise it
     * builds the views on the first call, or moves the existing window back to mStartPoint.
     */
    fun showPttCallHead() {
        if (headsUpContainerView != null && headsUpContainerView!!.visibility == View.VISIBLE) {
            Log.w(TAG, "Already showing the overlay.")
            return
        }
        if (!permissionChecker.specialPermissions.canDrawOverlays()) {
            Log.i(TAG, "Cannot draw overlays.")
            return
        }
        Log.d(TAG, "Showing the overlay.")
        if (headsUpContainerView == null) {
            createPttCallHeadView()
        }else {
            // The else branch runs only when headsUpContainerView is non-null, so this cast gets a
            // real layout params object.
            val windowLayoutParams = headsUpContainerView?.getLayoutParams() as WindowManager.LayoutParams
            windowLayoutParams.x = mStartPoint.x
            windowLayoutParams.y = mStartPoint.y
            windowManager.updateViewLayout(headsUpContainerView, headsUpContainerView?.getLayoutParams())
        }
        headsUpContainerView?.visibility = View.VISIBLE
    }

    /**
     * blockingFirst waits on the click thread for the first session value; taps made while the
     * local user is talking are ignored.
     */
    private fun handleExpandToActivityClick() {
        val session = pttConversations.sessionObservable.blockingFirst()
        if (session.isLocalUserTalking()) {
            Log.w(TAG, "Outgoing and talking. Let's ignore this tap.")
            return
        }
        showActivity()
    }

    private fun showActivity() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context; sending the PendingIntent can throw CanceledException, which goes to
        // CrashInDebug.
        val intent = Intent(application, ModuleClassFinder.instance.pttActivityClass)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("AVOID_WIZARD", true)
        Log.d(TAG, "Call head tapped. Starting ptt activity.")
        val pendingIntent = PendingIntent.getActivity(application, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT, null)
        try {
            pendingIntent.send()
        } catch (e: PendingIntent.CanceledException) {
            CrashInDebug.with(TAG, e)
        }
    }

    /**
     * Sets the view to GONE instead of removing it, so the window and its params are reused by the
     * next showPttCallHead.
     */
    fun hidePttCallHead() {
        if (headsUpContainerView == null) {
            Log.w(TAG, "Nothing to hide.")
            return
        }
        headsUpContainerView!!.visibility = View.GONE
        hideHangupView()
    }

    private fun saveCallHeadStartLocation(startPoint: Point) {
        this.mStartPoint = startPoint
    }

    /**
     * Copies the head's visibility, so the strip appears only while the head itself is visible.
     */
    private fun showHangupView() {
        hangUpView.visibility = headsUpContainerView!!.visibility
    }

    /**
     * Resets the icon to its unhighlighted colour so that the next drag starts without the hover
     * highlight.
     */
    private fun hideHangupView() {
        hangupIcon.setBackgroundColor(ContextCompat.getColor(application, R.color.red_call_action_pressed))
        hangUpView.visibility = View.GONE
    }

    /**
     * A full-width, not focusable strip anchored bottom centre, 100 dp tall; at a density of 2.0,
     * Math.round gives 200 px.
     */
    private fun createHangupViewParams(): ViewGroup.LayoutParams {
        val params = WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        params.windowAnimations = android.R.style.Animation_InputMethod
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        params.height = Math.round(100 * application.resources.displayMetrics.density)
        return params
    }

    /**
     * windowLocation holds the icon's top-left screen position and is changed in place to its
     * centre; the highlight changes only on entering or leaving. Example: icon at (500,1800) sized
     * 100x100 gives centre (550,1850); a touch at (550,1700) is 150 away, under a head height of
     * 160, so the icon turns highlighted.
     */
    private fun updateTouchRegion(@Size(value = 2) windowLocation: IntArray, touchX: Float, touchY: Float) {
        windowLocation[0] = windowLocation[0] + hangupIcon.width/2
        windowLocation[1] = windowLocation[1] + hangupIcon.height/2
        val distance = Math.sqrt(Math.pow((windowLocation[0] - touchX).toDouble(), 2.0) + Math.pow((windowLocation[1] - touchY).toDouble(), 2.0)).toFloat()
        if(!isTouchingHangupIcon && distance < headsUpContainerView!!.height) {
            isTouchingHangupIcon = true
            hangupIcon.setBackgroundColor(ContextCompat.getColor(application, R.color.red_call_action_border))
        }else if (isTouchingHangupIcon && distance >= headsUpContainerView!!.height) {
            isTouchingHangupIcon = false
            hangupIcon.setBackgroundColor(ContextCompat.getColor(application, R.color.red_call_action_pressed))
        }
    }

    /**
     * TOP or START gravity makes x and y offsets from the top-left corner, which the drag code and
     * showPttCallHead write into directly.
     */
    private fun createLayoutParams(): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        params.windowAnimations = R.style.WindowFadeAnimationTransition
        params.gravity = Gravity.TOP or Gravity.START
        params.x = 50
        params.y = 100
        return params
    }

    /**
     * Tells a tap from a drag using the touch slop; its own mStartPoint is the touch-down position
     * and shadows the outer field, which changes only through saveCallHeadStartLocation.
     */
    private inner class PttCallHeadMoveListener : View.OnTouchListener {
        private var mStartTime = System.currentTimeMillis()
        private var mStartPoint: PointF? = null
        private var mIsMoving = false
        private val mTouchSlop: Int
        private var mLocationPoint: Point? = null

        init {
            val vc = ViewConfiguration.get(application)
            // Scaled touch slop is the distance in pixels a finger must travel before the gesture
            // counts as a drag.
            mTouchSlop = vc.scaledTouchSlop
        }

        private fun distance(point1: PointF, x2: Float, y2: Float): Float {
            return Math.sqrt(Math.pow((point1.x - x2).toDouble(), 2.0) + Math.pow((point1.y - y2).toDouble(), 2.0)).toFloat()
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mStartTime = System.currentTimeMillis()
                    mStartPoint = PointF(event.rawX, event.rawY)
                    return true
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                    if (mStartPoint == null) {
                        // No ACTION_DOWN was seen; start from the current position.
                        mStartTime = System.currentTimeMillis()
                        mStartPoint = PointF(event.rawX, event.rawY)
                    }
                    // Every release ends the drag and hides the strip; only a release over the
                    // hangup icon also hides the head and ends the session.
                    mIsMoving = false
                    if (isTouchingHangupIcon) {
                        isTouchingHangupIcon = false
                        Log.d(TAG, "User let go of call head in hangup area.");
                        hidePttCallHead();
                        pttConversations.terminateSession();
                        // Stored from the touch-down point, not the drop point. Example: a down at
                        // raw (300,400) with v at (0,0), sized 80x80, gives (260,360), so the head
                        // reappears near where the drag began.
                        mLocationPoint = Point(Math.round(mStartPoint!!.x - v.getX() - v.width/2),
                                Math.round(mStartPoint!!.y - v.getY() - v.height/2))
                        saveCallHeadStartLocation(mLocationPoint!!)
                    }
                    hideHangupView()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Handles a move that arrives without a preceding ACTION_DOWN.
                    if (mStartPoint == null) {
                        // No ACTION_DOWN was seen; start from the current position.
                        mStartTime = System.currentTimeMillis()
                        mStartPoint = PointF(event.rawX, event.rawY)
                    }
                    // The drag starts only once the finger is farther than the slop from the down
                    // point; with a slop of 24, a 30 px move switches to moving and shows the
                    // strip.
                    if (!mIsMoving) {
                        if (distance(mStartPoint!!, event.rawX, event.rawY) > mTouchSlop) {
                            mIsMoving = true
                            showHangupView()
                        }
                    }
                    if (mIsMoving) {
                        val windowLayoutParams = headsUpContainerView?.getLayoutParams() as WindowManager.LayoutParams
                        // Centres the handle under the finger, offset by the handle's position
                        // inside the container. Example: rawX 400, v.x 20, width 80 gives x = 340.
                        windowLayoutParams.x = Math.round(event.rawX - v.x - v.width/2)
                        windowLayoutParams.y = Math.round(event.rawY - v.y - v.height/2)
                        windowManager.updateViewLayout(headsUpContainerView, headsUpContainerView?.getLayoutParams())
                        // The icon's position is read again on every move, because the strip may
                        // still be animating in after it becomes visible.
                        val hangupIconLocation = IntArray(2);
                        hangupIcon.getLocationOnScreen(hangupIconLocation);
                        updateTouchRegion(hangupIconLocation, event.rawX, event.rawY);
                    }
                    return true
                }
                else -> return false
            }
        }

    }
}
