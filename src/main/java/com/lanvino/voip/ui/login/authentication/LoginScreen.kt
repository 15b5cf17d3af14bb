/*
 * Collects login data and hands it to LoginScreenPresenter, then shows each presenter event as an
 * error line, a progress bar, a dialog or a new attempt. onCreate fills the fields once from the
 * presenter's saved values and branding visibility. onStart subscribes, restores the progress
 * state and observes the visibility of the different-account button, and onStop unsubscribes. A
 * profile picked from the profile list, a successful biometric check and a confirmed on-call
 * warning all start a new login through the same login method.
 */
package com.lanvino.voip.ui.login.authentication

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog

import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.authentication.LoginScreenPresenter.LoginScreenEvents
import com.lanvino.voip.ui.login.misc.ELoginScreenList
import com.lanvino.voip.ui.login.multiprofile.ProfileListScreen
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

/**
 * Login to the provisioning server: server address (when the branding shows it), username,
 * password and remember me. Errors of the presenter show under the fields.
 */
@Layout(R.layout.login_screen)
@StayUnderKeyboard
class LoginScreen : AbstractScreen<LoginScreenPresenter>() {

    /**
     * Injected views are nullable, so every access is null-safe and a missing view is simply
     * skipped.
     */
    @InjectView(R.id.login_server_url)
    private var mServerUrl: EditText? = null

    @InjectView(R.id.login_username)
    private var mUsername: EditText? = null

    @InjectView(R.id.login_password)
    private var mPassword: EditText? = null

    @InjectView(R.id.login_remember_me)
    private var mRememberMe: CheckBox? = null

    @InjectView(R.id.login_error)
    private var mError: TextView? = null

    @InjectView(R.id.login_progress)
    private var mProgress: ProgressBar? = null

    @InjectView(R.id.login_version)
    private var mVersion: TextView? = null

    @Clickable
    @InjectView(R.id.login_button)
    private var mLoginButton: View? = null

    @Clickable
    @InjectView(R.id.login_different_account)
    private var mDifferentAccount: View? = null

    @Clickable
    @InjectView(R.id.login_about)
    private var mAbout: View? = null

    @Clickable
    @InjectView(R.id.login_send_log)
    private var mSendLog: View? = null

    override fun getPresenterClass(): Class<LoginScreenPresenter> = LoginScreenPresenter::class.java

    override fun getTitle(): String? = getString(R.string.tLoginButton)

    @MainThread
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // When the branding hides the URL field, login falls back to the presenter's active server
        // URL instead of the typed text.
        val urlHidden = presenter.getVisibility(LoginScreenPresenter.PROVISIONING_SERVER_URL_VISIBILITY_KEY) == EGuiVisibility.Hidden
        mServerUrl?.visibility = if (urlHidden) View.GONE else View.VISIBLE
        mServerUrl?.setText(presenter.activeServerUrl)
        mRememberMe?.visibility = if (presenter.getVisibility(LoginScreenPresenter.PROVISIONING_REMEMBER_ME_VISIBILITY_KEY) == EGuiVisibility.Hidden)
            View.GONE else View.VISIBLE
        mRememberMe?.isChecked = presenter.isRememberMeOn
        mUsername?.setText(presenter.savedUsername)
        // The saved password is filled in only when remember me is on, while the saved username is
        // always filled in.
        if (presenter.isRememberMeOn) {
            mPassword?.setText(presenter.savedPassword)
        }
        mSendLog?.visibility = if (presenter.canSendLog()) View.VISIBLE else View.GONE
        mVersion?.text = presenter.versionName
    }

    @MainThread
    override fun onStart(state: Bundle?) {
        super.onStart(state)
        presenter.subscribe(this)
        // Restores the spinner when the screen returns during a login that is still running.
        mProgress?.visibility = if (presenter.isLoggingIn) View.VISIBLE else View.GONE
        // The emitted value is applied directly as a View visibility on the main thread, and
        // errors go to CrashInDebug. The subscription joins mStartStopDisposables.
        presenter.loginWithDifferentAccountVisibility
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mDifferentAccount?.visibility = it }, { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)
        // A successful check comes back as BIOMETRIC_AUTHENTICATION_SUCCESS, which logs in.
        presenter.showBiometricAuthenticationDialogIfNeeded(activity)
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.login_button -> login()
            // The chosen profile comes back through onNewMessage.
            R.id.login_different_account -> showScreenForResult(ELoginScreenList.PROFILE_LIST_SCREEN)
            R.id.login_about -> coordinator.flow().goTo(ELoginScreenList.LOGIN_ABOUT_SCREEN)
            R.id.login_send_log -> coordinator.flow().goTo(ELoginScreenList.SEND_LOG)
            else -> super.onClick(v)
        }
    }

    /** The profile picked in the profile list fills the fields and logs in with it. */
    override fun onNewMessage(message: Bundle, from: IScreenEnum) {
        super.onNewMessage(message, from)
        if (from == ELoginScreenList.PROFILE_LIST_SCREEN) {
            // A missing URL becomes empty text. The URL is stored in the presenter as well as in
            // the field, so login uses it even when the field is hidden.
            val url = message.getString(ProfileListScreen.KEY_SERVER_URL) ?: ""
            presenter.setServerUrl(url)
            mServerUrl?.setText(url)
            mUsername?.setText(message.getString(ProfileListScreen.KEY_USERNAME))
            mPassword?.setText(message.getString(ProfileListScreen.KEY_PASSWORD))
            // Logs in at once with the picked profile, with no further tap.
            login()
        }
    }

    private fun login() {
        mError?.visibility = View.GONE
        val url = if (mServerUrl?.visibility == View.VISIBLE) {
            // The typed text is trimmed and stored first, then read back, so both branches log in
            // with whatever activeServerUrl holds.
            presenter.setServerUrl(mServerUrl?.text?.toString()?.trim() ?: "")
            presenter.activeServerUrl
        } else presenter.activeServerUrl
        // Missing values are sent as empty text, and problems come back as presenter events.
        presenter.login(url ?: "", mUsername?.text?.toString() ?: "", mPassword?.text?.toString() ?: "",
                mRememberMe?.isChecked == true, false)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        // Only LoginScreenEvents are expected, so any other type fails this cast.
        when (event.type as LoginScreenEvents) {
            LoginScreenEvents.ERROR_NO_URL -> showError(getString(R.string.tLoginErrorNoUrl))
            LoginScreenEvents.ERROR_NO_USERNAME -> showError(getString(R.string.tLoginErrorNoUsername))
            LoginScreenEvents.ERROR_NO_PASSWORD -> showError(getString(R.string.tLoginErrorNoPassword))
            LoginScreenEvents.ERROR_INCORRECT_USERNAME_OR_PASSWORD -> showError(getString(R.string.tLoginErrorIncorrect))
            LoginScreenEvents.ERROR_NO_INTERNET_CONNECTION -> showError(getString(R.string.tLoginErrorNoInternet))
            LoginScreenEvents.ERROR_PROVISIONING_FAILED ->
                showError(getString(R.string.tLoginError) + ((event.data as ProvisioningError?)?.message ?: ""))
            // The spinner stays up until showError hides it.
            LoginScreenEvents.LOGIN_IN_PROGRESS -> mProgress?.visibility = View.VISIBLE
            LoginScreenEvents.SETUP_SCREEN_VISIBILITY_AFTER_LOGIN_POSSIBLE -> hideKeyboard()
            // Yes drops the calls and retries with the fields as they are now, while No leaves
            // everything unchanged.
            LoginScreenEvents.LOGIN_ON_CALL_WARNING -> AlertDialog.Builder(activity)
                    .setMessage(R.string.tLoginOnCallWarning)
                    .setPositiveButton(R.string.tYes) { _, _ ->
                        presenter.dropCalls()
                        login()
                    }
                    .setNegativeButton(R.string.tNo, null)
                    .show()
            LoginScreenEvents.BIOMETRIC_AUTHENTICATION_SUCCESS -> login()
            // A failed check is ignored, so the user can still log in by hand.
            LoginScreenEvents.BIOMETRIC_AUTHENTICATION_FAIL -> {}
        }
    }

    private fun showError(message: String) {
        // Any error also ends the progress display.
        mProgress?.visibility = View.GONE
        mError?.text = message
        mError?.visibility = View.VISIBLE
    }

    companion object {
        private const val TAG = "LoginScreen"
    }
}
