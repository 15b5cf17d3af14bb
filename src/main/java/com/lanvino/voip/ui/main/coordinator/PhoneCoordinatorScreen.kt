package com.lanvino.voip.ui.main.coordinator

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.store.GoodReviewDriver.UserAction
import com.lanvino.common.uiframework.activities.EActivityState
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.helpers.badges.BadgeId
import com.lanvino.common.uiframework.helpers.badges.BadgeUpdateListenerAdapter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainCoordinatorIntentHandler
import com.lanvino.voip.ui.main.misc.EScreenList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import java.util.Stack

/**
 * The main activity's coordinator: shows one screen at a time in its frame, starting with the
 * dialer, keeps a back stack of the screens shown, and hands the activity's intents to
 * [MainCoordinatorIntentHandler]. The tab row under the frame opens the top-level screens, marks
 * the one shown and carries the Contacts and Settings badges.
 */
@Layout(R.layout.main_coordinator_screen)
open class PhoneCoordinatorScreen : AbstractScreen<PhoneCoordinatorPresenter>(), ICoordinator,
        BadgeUpdateListenerAdapter.BadgeChangeListener {

    @InjectView(R.id.main_coordinator_content)
    private var mContent: FrameLayout? = null

    @InjectView(R.id.main_coordinator_tabs)
    @ColorView
    private var mTabs: TabsLayout? = null

    private val mStack = Stack<IScreenEnum>()
    private val mNavigation = Navigation()
    private var mIntentHandler: MainCoordinatorIntentHandler? = null
    private var mBadges: BadgeUpdateListenerAdapter? = null

    override fun getPresenterClass(): Class<out PhoneCoordinatorPresenter> = PhoneCoordinatorPresenter::class.java

    override fun getTitle(): String? = null

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIntentHandler = MainCoordinatorIntentHandler(activity, screenManager, this, presenter)
        presenter.subscribe(this)
        TABS.forEachIndexed { i, screen -> mTabs!!.getChildAt(i).setOnClickListener { flow().goTo(screen) } }
        mBadges = BadgeUpdateListenerAdapter(this, BriaGraph.settings, BriaGraph.accounts, BriaGraph.buddyRequests, BriaGraph.ssmController)
        BadgeId.values().forEach(::onBadgeInfoChanged)
        flow().goTo(EScreenList.DIALER)
    }

    /** Comes from the controllers' threads; the tab is updated on the main thread. */
    override fun onBadgeInfoChanged(changedBadge: BadgeId) {
        val index = TABS.indexOf(if (changedBadge == BadgeId.CONTACTS) EScreenList.CONTACT_ROOT_SCREEN else EScreenList.SETTINGS)
        mHandler.post { if (mBadges != null) mTabs!!.setBadge(index, presenter.getBadge(changedBadge)) }
    }

    /** While the shell is shown, the rating prompt comes up after enough good calls. */
    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        BriaGraph.goodReviewDriver.getShowAppRatingDialogObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showDialog(APP_RATING_DIALOG) }, { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)
    }

    @MainThread
    override fun onDestroy(isFinalDestruction: Boolean) {
        presenter.unsubscribe()
        mBadges?.destroy()
        mBadges = null
        super.onDestroy(isFinalDestruction)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            AbstractMainCoordinatorPresenter.Events.SHOW_DIALER -> flow(event.data as Bundle?).goTo(EScreenList.DIALER)
            AbstractMainCoordinatorPresenter.Events.SHOW_TOAST -> toastLong(event.data as String?)
        }
    }

    @MainThread
    override fun onBackPressed(willGoToParent: Boolean): Boolean = flow().goBack()

    override fun getVisibleScreens(): Set<IScreenEnum> = if (mStack.isEmpty()) setOf(mDescriptor) else setOf(mDescriptor, mStack.peek())

    override fun getIntentHandler(): AbstractIntentHandler? = mIntentHandler

    override fun flow(): INavigationFlow.NavigationProxy = INavigationFlow.NavigationProxy(mNavigation, null)

    override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy = flow().withBundle(bundle)

    /** The rating prompt: each choice is a GoodReviewDriver.UserAction; rating opens the app's store page. */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which != APP_RATING_DIALOG) return super.createDialog(which, data)
        val choices = listOf(UserAction.Rated to R.string.tAppRatingRate, UserAction.WantsToBeReminded to R.string.tAppRatingRemindLater,
                UserAction.DoesNotWantToRate to R.string.tAppRatingNoThanks, UserAction.NotEnjoying to R.string.tAppRatingNotEnjoying)
        return AlertDialog.Builder(activity)
                .setTitle(getString(R.string.tAppRatingTitle, getString(R.string.app_name)))
                .setItems(choices.map { getString(it.second) }.toTypedArray()) { _, i ->
                    BriaGraph.goodReviewDriver.handleUserAction(choices[i].first)
                    if (choices[i].first == UserAction.Rated) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + activity.packageName)))
                    }
                }
                .create()
    }

    private inner class Navigation : INavigationFlow {

        override fun goTo(nextScreen: IScreenEnum, bundle: Bundle?) {
            // A page that also serves the wizard asks for its next page (PAGE_NEXT, no screen):
            // here that is the screen before it.
            if (nextScreen.screenClass == null) goBack(bundle) else goTo(nextScreen, bundle, true)
        }

        /**
         * Back asks the shown screen first; else it returns to the screen shown before, or to the
         * parent. False when there is nowhere to go, so the activity handles it.
         */
        override fun goBack(bundle: Bundle?): Boolean {
            if (mStack.isEmpty()) return false
            val current = mStack.peek()
            val shown = screenManager.getScreen(current)
            if (shown != null && shown.onBackPressed(false)) return true
            if (mStack.size == 1 && current.parent == null) return false
            mStack.pop()
            val previous = if (mStack.isEmpty()) current.parent else mStack.peek()
            if (previous == null) return false
            goTo(previous, bundle ?: Bundle(), mStack.isEmpty())
            return true
        }

        override fun goUp(bundle: Bundle?): Boolean {
            if (mStack.isEmpty()) return false
            val parent = mStack.peek().parent ?: return goBack(bundle)
            mStack.pop()
            goTo(parent, bundle ?: Bundle(), true)
            return true
        }

        fun goTo(screen: IScreenEnum, bundle: Bundle?, addToHistory: Boolean) {
            if (state == AbstractScreen.EScreenState.DESTROYED || screenManager.activityState == EActivityState.DESTROYED) {
                Log.w(TAG, "Navigation to $screen dropped: screen $state, activity ${screenManager.activityState}")
                return
            }
            val branded = screenManager.screenBranding.brand(screen)
            if (addToHistory) {
                // A screen shown again moves to the top instead of standing twice.
                mStack.remove(branded)
                mStack.push(branded)
            }
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            screenManager.synchronousShow(branded, mContent!!, params, bundle ?: Bundle())
            TABS.indexOf(branded).takeIf { it >= 0 }?.let { mTabs!!.setSelectedTab(it) }
        }
    }

    companion object {
        private const val TAG = "PhoneCoordinatorScreen"
        private const val APP_RATING_DIALOG = 1
        private const val STORE_PAGE = "https://play.google.com/store/apps/details?id="
        /** The screens of the tabs, in the tab row's order. */
        private val TABS = listOf(EScreenList.DIALER, EScreenList.CONTACT_ROOT_SCREEN, EScreenList.CALL_LOG_LIST,
                EScreenList.CONVERSATION_LIST, EScreenList.SETTINGS)
    }
}
