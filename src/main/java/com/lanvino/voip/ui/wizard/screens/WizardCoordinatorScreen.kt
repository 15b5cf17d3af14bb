/*
 * Shows wizard pages one at a time in a single container. The pages are an ordered array that the
 * presenter supplies, and mIndex points at the current one. showPageOrFinish shows the page at
 * mIndex, or calls finishWizard once the index has run past the end. Pages do not move mIndex
 * themselves: they call flow().goTo, and every proxy that flow() returns forwards to the one
 * Navigation object, which moves mIndex and shows the next page. mIndex is saved to the state
 * bundle and read back in onCreate, so a recreated activity resumes on the same page. Presenter
 * events can close the activity or restart it.
 */
package com.lanvino.voip.ui.wizard.screens

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.annotation.MainThread
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.IPresenterObserver
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.WizardCoordinatorPresenter

/**
 * Shows the wizard pages that WizardManager lists, one after the other. A page goes to PAGE_NEXT
 * when it is done and to PAGE_KILL when the user refuses what the application cannot run without.
 * After the last page the start goes on through the launcher, with AVOID_WIZARD set: to the login
 * when provisioning wants one, else to the main activity.
 */
@Layout(R.layout.wizard_coordinator_layout)
class WizardCoordinatorScreen : AbstractScreen<WizardCoordinatorPresenter>(), ICoordinator {

    /**
     * showPageOrFinish dereferences this with !!, so it must be injected before any page is shown.
     */
    @InjectView(R.id.wizard_coordinator_container)
    private var mContainer: ViewGroup? = null

    /**
     * There is one Navigation instance, and every proxy that flow() returns forwards to it, so all
     * pages change the same mIndex.
     */
    private val mNavigation = Navigation()
    /**
     * The array is empty until onCreate fills it. With an empty list, index 0 already equals the
     * size, so the wizard finishes at once.
     */
    private var mPages: Array<EWizardScreenList> = emptyArray()
    /**
     * This is the position of the current page. A value equal to mPages.size means the last page
     * is done.
     */
    private var mIndex = 0
    /**
     * This flag guards finishWizard, so the launcher is started and the activity finished only
     * once, even if the end is reached again.
     */
    private var mFinished = false

    override fun getPresenterClass(): Class<WizardCoordinatorPresenter> = WizardCoordinatorPresenter::class.java

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From here until onDestroy unsubscribes, onPresenterEvent receives this presenter's
        // events.
        presenter.subscribe(this as IPresenterObserver)
        val restore = savedInstanceState != null
        // The presenter is told whether this is a recreation, that is, whether saved state exists.
        mPages = presenter.getWizardList(restore)
        // A fresh start begins at 0, while a recreation resumes at the saved index; for example, a
        // saved 2 shows the third page again. If the new list is shorter than that index, the
        // wizard finishes instead.
        mIndex = savedInstanceState?.getInt(KEY_PAGE_INDEX, 0) ?: 0
        Log.d(TAG, "Wizard pages: ${mPages.joinToString()}, showing page $mIndex")
        // Passing a null bundle means the page gets an empty Bundle.
        showPageOrFinish(null)
    }

    @MainThread
    override fun onSaveState(outState: Bundle) {
        // The current page index is stored under the key that onCreate reads back.
        outState.putInt(KEY_PAGE_INDEX, mIndex)
        super.onSaveState(outState)
    }

    @MainThread
    override fun onDestroy(finishing: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(finishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as WizardCoordinatorPresenter.Events) {
            WizardCoordinatorPresenter.Events.CLOSE_ACTIVITY -> activity.finish()
            // The licence changed: the pages are worked out again by a new wizard activity.
            WizardCoordinatorPresenter.Events.RESTART_ACTIVITY ->
                Orion.get().showActivity(activity, EPhoneActivityList.WIZARD, activity.intent.extras, true)
        }
    }

    /**
     * The page decides; a page that leaves the back press alone lets the activity close.
     */
    @MainThread
    override fun onBackPressed(unloading: Boolean): Boolean {
        // When there is no current page, because the list is empty or the index is past the end,
        // the back press is not consumed.
        val page = mPages.getOrNull(mIndex) ?: return false
        // A page screen that the manager cannot find also counts as not consuming the back press.
        return screenManager.getScreen(page)?.onBackPressed(unloading) ?: false
    }

    private fun showPageOrFinish(bundle: Bundle?) {
        // A jump or a backdoor can leave mIndex equal to the size, so greater-or-equal is the end
        // test.
        if (mIndex >= mPages.size) {
            finishWizard()
            return
        }
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The page fills the whole container.
        screenManager.synchronousShow(mPages[mIndex], mContainer!!, params, bundle ?: Bundle())
    }

    private fun finishWizard() {
        if (mFinished) {
            return
        }
        mFinished = true
        Log.d(TAG, "Wizard done")
        // The new launcher intent copies the action and extras of the intent that started the
        // wizard, so that the same start request is carried on. AVOID_WIZARD is added on top of
        // those.
        val original = activity.intent
        val next = Intent(activity, ModuleClassFinder.instance.splashActivityClass)
        next.action = original.action
        original.extras?.let { next.putExtras(it) }
        next.putExtra(AVOID_WIZARD, true)
        activity.startActivity(next)
        // This activity is finished only after the next one has been started.
        activity.finish()
    }

    /**
     * The set holds this coordinator's descriptor plus the current page. Once the wizard is past
     * its last page, only the descriptor remains.
     */
    override fun getVisibleScreens(): Set<IScreenEnum> {
        val screens = HashSet<IScreenEnum>()
        screens.add(mDescriptor)
        mPages.getOrNull(mIndex)?.let { screens.add(it) }
        return screens
    }

    override fun getIntentHandler(): AbstractIntentHandler? = null

    /**
     * Each call builds a new proxy over the shared Navigation with no bundle. The overload below
     * attaches a bundle to it.
     */
    override fun flow(): INavigationFlow.NavigationProxy = INavigationFlow.NavigationProxy(mNavigation, null)

    override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy = flow().withBundle(bundle)

    override fun getTitle(): String? = ""

    private inner class Navigation : INavigationFlow {

        override fun goTo(nextScreen: IScreenEnum, bundle: Bundle?) {
            when {
                // The checks use identity because enum constants are singletons.
                nextScreen === EWizardScreenList.PAGE_KILL -> {
                    Log.d(TAG, "Wizard refused, ending the application")
                    presenter.killApplication()
                }
                nextScreen === EWizardScreenList.PAGE_NEXT -> {
                    // The backdoor leaves the remaining pages out.
                    mIndex = if (presenter.isBackDoorActivate) mPages.size else mIndex + 1
                    showPageOrFinish(bundle)
                }
                else -> {
                    // Any listed page can be jumped to, forward or back. A screen that is not in
                    // this wizard's list is logged and ignored, and mIndex stays as it was.
                    val index = mPages.indexOf(nextScreen)
                    if (index < 0) {
                        Log.w(TAG, "$nextScreen is no page of this wizard")
                        return
                    }
                    mIndex = index
                    showPageOrFinish(bundle)
                }
            }
        }

        // Pages are not gone back to.
        override fun goBack(bundle: Bundle?): Boolean = false

        /**
         * goUp also refuses, so the flow cannot leave the wizard upward either.
         */
        override fun goUp(bundle: Bundle?): Boolean = false
    }

    companion object {
        private const val TAG = "WizardCoordinatorScreen"
        private const val KEY_PAGE_INDEX = "WIZARD_PAGE_INDEX"
        /**
         * This is the extra that the launcher receives.
         */
        private const val AVOID_WIZARD = "AVOID_WIZARD"
    }
}
