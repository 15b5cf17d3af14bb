/*
 * Hosts the login flow in one container, swapping child screens through a private back stack and
 * reacting to presenter events. On creation it recovers a forwarded intent and a back stack kept
 * in shared UI storage, then either asks the presenter to choose a flow or reshows the last
 * stacked screen. Presenter events drive navigation, dialogs and the final hand-off to either the
 * main activity or the held intent. Back presses pop the stack first, then try to exit, then defer
 * to the base class. The stack is saved with the screen state and cleared once login completes.
 */
package com.lanvino.voip.ui.login.coordinator

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import androidx.annotation.MainThread
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.IPresenterObserver
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.misc.ELoginScreenList
import com.lanvino.voip.ui.main.im.chatroom.add.afterChange
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.textfield.TextInputLayout
import java.util.ArrayDeque
import java.util.Deque
import java.util.HashSet

@Layout(R.layout.activity_login_p)
class LoginCoordinatorScreen<Presenter : LoginCoordinatorPresenter> : AbstractScreen<Presenter>(), ICoordinator  {

    // views
    @InjectView(R.id.activity_login_container)
    private var mContainer : ViewGroup? = null

    // navigation
    private var mNavigation : Navigation? = null
    /**
     * Intent forwarded under the "ORIGINAL_INTENT" extra, launched instead of the main activity
     * once login completes; it is dropped if it does not resolve to an exported activity, after a
     * successful PIN entry, or when the display-name dialog is cancelled.
     */
    private var mPendingIntent : Intent? = null

    override fun getPresenterClass(): Class<Presenter> {
        return LoginCoordinatorPresenter::class.java as Class<Presenter>
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the presenter subscription and determineFlow, so the held intent is already
        // in place if the flow leads straight to TRANSITION_TO_NEXT_SCREEN.
        restoreOriginalIntent(savedInstanceState)
        presenter.subscribe(this as IPresenterObserver)
        mNavigation = Navigation()
        // A null result on a first launch leaves the freshly created empty deque in place, because
        // restoreState ignores null.
        val stack = BriaGraph.uiStorage.restore(BACKSTACK) as Deque<IScreenEnum>?
        mNavigation!!.restoreState(stack)
        // Reshowing the last screen goes through goTo, whose contains check keeps the restored
        // screen from being pushed a second time.
        if (mNavigation!!.isEmpty) {
            presenter.determineFlow()
        } else {
            val proxy = flow().withBundle(savedInstanceState)
            proxy.goTo(mNavigation!!.lastScreen!!)
        }
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Re-runs the flow decision on every start while logged in, so a return to this screen
        // after login moves on instead of staying on a login page.
        if (presenter.isLoggedIn) {
            presenter.determineFlow()
        }
    }

    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        // Only the intent goes into the bundle; the back stack is handed to the shared UI storage
        // under BACKSTACK instead.
        stateBundle.putParcelable("ORIGINAL_INTENT", mPendingIntent)
        val uiStorage = BriaGraph.uiStorage
        uiStorage.save(BACKSTACK, mNavigation!!.saveState())
        super.onSaveState(stateBundle)
    }

    @MainThread
    override fun onDestroy(shuttingDown: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(shuttingDown)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as LoginCoordinatorPresenter.LoginCoordinatorEvents) {

            LoginCoordinatorPresenter.LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN -> {
                // Clearing the stored stack makes the next creation of this screen start over with
                // determineFlow.
                BriaGraph.uiStorage.clear(BACKSTACK)
                if (mPendingIntent != null && !isLaunchableIntent(mPendingIntent!!)) {
                    Log.d(TAG, "pending intent does not resolve to a launchable activity")
                    mPendingIntent = null
                }
                // Either the intent was absent from the start or it was just dropped above for not
                // resolving to an exported activity.
                if (mPendingIntent == null) {
                    val bundle = Bundle()
                    // AVOID_WIZARD is passed to the main activity on this path.
                    bundle.putBoolean("AVOID_WIZARD", true)
                    Log.d(TAG, "show main activity")
                    Orion.get().showActivity(activity, EPhoneActivityList.MAIN, bundle, true)
                } else {
                    Log.d(TAG, "start pending intent")
                    val launchIntent = Intent(mPendingIntent)
                    // Works on a copy and strips the URI grant flags, so relaunching the forwarded
                    // intent passes on no URI permission grants it carried.
                    launchIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
                    activity.startActivity(launchIntent)
                    activity.finish()
                }
            }

            // Both events lead to the login screen unless the onboarding feature is active, in
            // which case they are ignored.
            LoginCoordinatorPresenter.LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS, LoginCoordinatorPresenter.LoginCoordinatorEvents.DISPLAY_PROGRESS -> if (presenter.isOnboardingFeature) {
                return  // Onboarding is being used, don't flow
            } else {
                flow().goTo(ELoginScreenList.LOGIN_SCREEN)
            }

            LoginCoordinatorPresenter.LoginCoordinatorEvents.PERFORM_IMPORT -> flow().goTo(ELoginScreenList.IMPORT_SCREEN)

            LoginCoordinatorPresenter.LoginCoordinatorEvents.PROMPT_FOR_USAGE_MODE -> showDialog(PROVISIONING_OPTIONS_DIALOG_ID)

            LoginCoordinatorPresenter.LoginCoordinatorEvents.REQUEST_VCCS_PROMPT -> {
                val bundle = event.data as Bundle?
                showDialog(VCCS_CONFIRM_JOIN_DIALOG_ID, bundle)
            }

            LoginCoordinatorPresenter.LoginCoordinatorEvents.DISPLAY_NAME_DIALOG -> {
                val bundleName = event.data as Bundle?
                showDialog(VCCS_DISPLAY_NAME_DIALOG_ID, bundleName)
            }

            LoginCoordinatorPresenter.LoginCoordinatorEvents.TRIGGER_ONBOARDING -> flow(event.data as Bundle?).goTo(ELoginScreenList.ONBOARDING_SCREEN)

            LoginCoordinatorPresenter.LoginCoordinatorEvents.PIN_REQUIRED_DIALOG -> {
                val data = Bundle()
                data.putInt("pin_entry_mode", 2)
                // Shown through createDialogForResult; the outcome comes back in onNewMessage.
                showScreenForResult(EScreenList.PIN_ENTRY, data)
            }

            LoginCoordinatorPresenter.LoginCoordinatorEvents.SHOW_TOAST -> toastShort(event.data as String)

            else -> {
            }
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Only a true PIN_ENTRY_RESULT clears the held intent, so the next transition opens the
        // main activity; false or a missing key leaves it untouched.
        if (sender === EScreenList.PIN_ENTRY) {
            if (message.containsKey("PIN_ENTRY_RESULT")) {
                val result = message.getBoolean("PIN_ENTRY_RESULT")
                if (result == true) {
                    mPendingIntent = null
                }
            }
        }
    }

    override fun flow(): INavigationFlow.NavigationProxy {
        // Needs onCreate to have built the Navigation first; both flow overloads act on that same
        // back stack.
        return INavigationFlow.NavigationProxy(mNavigation!!, null)
    }

    override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy {
        val proxy = flow().withBundle(bundle)
        return proxy
    }

    override fun getIntentHandler(): AbstractIntentHandler? {
        return object : AbstractIntentHandler(activity, screenManager, this@LoginCoordinatorScreen) {
            override fun handle(intent: Intent): Boolean {
                if (intent.getParcelableExtra<Intent>("ORIGINAL_INTENT") != null) {
                    val pendingIntent = intent.getParcelableExtra<Intent>("ORIGINAL_INTENT")!!
                    // Keeps the embedded intent only when the presenter does not take its data as
                    // a conference join; the handler returns false in every case.
                    if (presenter.tryToJoinConference(pendingIntent.data) === false) {
                        mPendingIntent = pendingIntent
                    }
                }
                return false
            }
        }
    }

    /**
     * Dialogs for the two conference ids need a data bundle; without it they return null and
     * nothing is shown, while unknown ids go to the base class.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        val dialog: Dialog?

        if (which === PROVISIONING_OPTIONS_DIALOG_ID) {
            dialog = AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.app_name))
                    .setMessage(LocalString.getBrandedString(activity, getString(R.string.tPhytterLoginOptionsMsg)))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.tYes)) { dialog, which ->
                        presenter.handleProvisioningOptionsResponse(true)
                        // Yes records the choice and re-runs the flow decision; No records it and
                        // skips provisioning instead.
                        presenter.determineFlow()
                    }
                    .setNegativeButton(activity.getString(R.string.tNo)) { dialog, whichButton ->
                        presenter.handleProvisioningOptionsResponse(false)
                        presenter.skipProvisioning()
                    }
                    .setIcon(R.drawable.icon)
                    .create()
        } else if (which === VCCS_CONFIRM_JOIN_DIALOG_ID) {

            if (data == null) return null

            // The positive button retries the join with the bundled URI and both extra flags set;
            // the negative button only dismisses.
            dialog = AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.tCollab_AnotherConferenceTitle))
                    .setMessage(LocalString.getBrandedString(activity, getString(R.string.tCollab_AnotherConferenceText)))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.tCollab_AnotherConferencePositive)) { dialog, whichButton -> presenter.tryToJoinConference(data.getParcelable<Uri>("KEY_VCCS_INTENT_URI"), true, true) }
                    .setNegativeButton(activity.getString(R.string.tCollab_AnotherConferenceNegative), null)
                    .setIcon(R.drawable.icon)
                    .create()

        } else if (which === VCCS_DISPLAY_NAME_DIALOG_ID) {

            if (data == null) return null

            // The display-name prompt needs the conference URI; without it no dialog is built.
            val uri = data.getParcelable<Uri>("KEY_VCCS_INTENT_URI") ?: return null

            val input = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT }

            // Prefills the field from the URI's current displayname parameter, and the confirmed
            // text then replaces that parameter through addUriParameter.
            val displayName = uri.getQueryParameter("displayname")
            input.setText(displayName)
            input.setHint(R.string.tCollab_DisplayNameConfirmationHint)
            val inputLayout = TextInputLayout(activity).apply {
                setPadding(
                        resources.getDimensionPixelOffset(R.dimen.margin),
                        0,
                        resources.getDimensionPixelOffset(R.dimen.margin),
                        0)
            }
            inputLayout.addView(input)

            val alertDialog = AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.tCollab_DisplayNameConfirmationTitle))
                    .setView(inputLayout)
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.tContinueButton)) { dialog, i ->
                        presenter.tryToJoinConference(uri.addUriParameter("displayname", input.text.toString()), true)
                    }
                    .setNegativeButton(activity.getString(R.string.tCancel)) { dialog, which -> mPendingIntent = null }
                    .setIcon(R.drawable.icon).create()

            // Continue is only enabled while a non-blank display name is entered
            input.afterChange { s ->
                val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // Trimming means input made only of spaces keeps Continue disabled.
                val isTextAvailable = s.trim().isNotEmpty()
                button.isEnabled = isTextAvailable
            }
            dialog = alertDialog
        } else {
            dialog = super.createDialog(which, data)
        }

        return dialog
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        // PIN_ENTRY is hosted in a ScreenHolderDialog that carries the caller's bundle; every
        // other screen goes to the base class.
        return if (whichScreen === EScreenList.PIN_ENTRY) {
            ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(-1)
                    .bundle(data)
                    .build()
        } else super.createDialogForResult(whichScreen, data)
    }

    @MainThread
    override fun onBackPressed(isPrimary: Boolean): Boolean {
        // Short-circuits in order: popping the stack wins, exit is tried only when the stack is
        // exhausted, and the base handler only after both decline.
        return flow().goBack() || exit() || super.onBackPressed(isPrimary)
    }

    private fun restoreOriginalIntent(savedInstanceState: Bundle?) {
        // The saved copy is preferred; the launching activity's extra is read only if nothing was
        // restored.
        if (savedInstanceState != null && hasSavedState()) {
            mPendingIntent = savedInstanceState.getParcelable<Intent>("ORIGINAL_INTENT")
        }
        if (mPendingIntent == null) {
            mPendingIntent = activity.intent.getParcelableExtra<Intent>("ORIGINAL_INTENT")
        }
    }

    private fun isLaunchableIntent(intent: Intent): Boolean {
        // An unresolvable intent or a non-exported target both count as not launchable.
        val info = intent.resolveActivityInfo(activity.packageManager, 0) ?: return false
        return info.exported
    }

    private fun exit(): Boolean {
        // An active call blocks exit; otherwise the app is shut down and the activity finished
        // only while logged out, and false lets back fall through.
        if (presenter.hasActiveCall()) {
            return false
        } else {
            if (presenter.isLoggedOut) {
                presenter.shutDown()
                activity.finish()
                return true;
            }
        }
        return false
    }

    /**
     * Back stack of login screens; the last element is the screen on display, and each screen
     * appears at most once.
     */
    private inner class Navigation : INavigationFlow {

        private var mBackStack: Deque<IScreenEnum> = ArrayDeque<IScreenEnum>()

        internal var currentlyShownScreen : IScreenEnum? = null

        internal val isEmpty: Boolean
            get() = mBackStack.isEmpty()

        internal val lastScreen: IScreenEnum?
            get() = mBackStack.peekLast()

        /**
         * Pops the current screen and shows the new top, for example [LOGIN, IMPORT] pops IMPORT,
         * shows LOGIN and returns true, while [LOGIN] pops to empty, shows nothing and returns
         * false.
         */
        override fun goBack(withBundle: Bundle?): Boolean {
            this@LoginCoordinatorScreen.debug("goBack() called with: " + mBackStack)
            // remove last position before checking size
            mBackStack.pollLast()

            val isNotEmpty = mBackStack.isNotEmpty()
            if (isNotEmpty) {
                goTo(mBackStack.peekLast()!!, withBundle)
            }

            return isNotEmpty
        }

        override fun goTo(screenEnum: IScreenEnum, withBundle: Bundle?) {

            // The about screen opens as a bottom sheet and is never pushed, so back never returns
            // to it.
            if (screenEnum === ELoginScreenList.LOGIN_ABOUT_SCREEN) {
                ScreenHolderDialog.builder(activity).screen(screenEnum).bottomSheet().build().show()
                return
            }

            // A screen already stacked is not moved, so with [LOGIN, IMPORT] going to LOGIN shows
            // LOGIN while lastScreen still reports IMPORT.
            if (!mBackStack.contains(screenEnum)) {
                mBackStack.add(screenEnum)
            }

            val bundle = withBundle ?: Bundle(1)

            // Stores the branded variant so getVisibleScreens reports the screen actually shown.
            currentlyShownScreen = screenManager.getScreenBranding().brand(screenEnum)
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            screenManager.synchronousShow(screenEnum, mContainer!!, params, bundle)
        }

        override fun goUp(withBundle: Bundle?): Boolean {
            return false
        }

        internal fun saveState(): Deque<IScreenEnum> {
            // Hands out the live deque rather than a copy, so later navigation also changes the
            // object kept in UI storage.
            return mBackStack
        }

        internal fun restoreState(backStack: Deque<IScreenEnum>?) {
            if (backStack != null) {
                // A null stack leaves the current one, keeping the empty deque on a first launch.
                mBackStack = backStack
            }
        }
    }

    override fun getTitle(): String? = ""

    override fun getVisibleScreens(): Set<IScreenEnum> {
        val screens = HashSet<IScreenEnum>()
        // Always reports this coordinator's own descriptor, plus the inner screen once one has
        // been shown.
        screens.add(mDescriptor)
        if (mNavigation!!.currentlyShownScreen != null) {
            screens.add(mNavigation!!.currentlyShownScreen!!)
        }
        return screens
    }

    companion object {
        private val TAG = "LoginCoordinatorScreen"
        /**
         * Ids passed to showDialog and matched in createDialog.
         */
        private val PROVISIONING_OPTIONS_DIALOG_ID = 0
        private var VCCS_CONFIRM_JOIN_DIALOG_ID = 1
        private var VCCS_DISPLAY_NAME_DIALOG_ID = 2

        /**
         * Key for the back stack in the shared UI storage, also cleared when login completes.
         */
        var BACKSTACK = "login_backstack"
            private set
    }

    /**
     * Rebuilds the query in its original name order, swapping the value for key or appending key
     * at the end if absent, so ?room=5&displayname=Al with displayname=Bo gives
     * ?room=5&displayname=Bo; a repeated name keeps only its first value, since each name is
     * visited once.
     */
    fun Uri.addUriParameter(key: String, newValue: String) : Uri {
        @Suppress("NAME_SHADOWING") val uri = this
        val uriBuilder = uri.buildUpon()
        val queryNames = uri.queryParameterNames
        uriBuilder.clearQuery()
        var hasParameter = false
        for (paramName in queryNames) {
            uriBuilder.appendQueryParameter(paramName, if(paramName == key) newValue else uri.getQueryParameter(paramName))
            if (paramName == key) {
                hasParameter = true
            }
        }
        if (!hasParameter) {
            uriBuilder.appendQueryParameter(key, newValue)
        }
        return uriBuilder.build()
    }
}
