/*
 * Hosts the onboarding CpcWebView and drives it from presenter state. onCreate ties the web view's
 * page-start and page-finish streams to the progress bar and routes link navigation to the
 * presenter. It then picks the first content to show: a provisioning login, the onboarding URL, a
 * toast, or the failure page. Presenter events, received between onStart and onStop, either reload
 * the page or show the failure page. When the locked-rotation feature is on, orientation is locked
 * in onCreate and released in onDestroy.
 */
package com.lanvino.voip.ui.login.onboarding

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar

import androidx.annotation.MainThread

import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.ui.webview.CpcWebView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R

@Layout(R.layout.onboarding_web_view_screen)
open class OnboardingWebViewScreen<Presenter : OnboardingWebViewPresenter> : AbstractScreen<Presenter>() {
    /**
     * Both views are injected from the layout and are nullable, so every access goes through a
     * safe call or a null check.
     */
    @InjectView(R.id.onboarding_web_view_screen_web_view)
    internal var mWebView: CpcWebView? = null

    @InjectView(R.id.onboarding_web_view_screen_progress_bar)
    protected var mProgressBar: ProgressBar? = null
    private val TAG = "OnboardingWebViewScreen"

    @SuppressLint("RxLeakedSubscription", "RxSubscribeOnError", "CheckResult")
    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (presenter.isFeatureLockedRotation) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }

        // While offline, the spinner stays hidden even though a page, such as the failure page,
        // starts loading.
        mWebView?.getLoadPageStartedObservable()?.subscribe({ s: String? ->
            if (presenter.checkNetworkAvailable()) {
                if (mProgressBar != null) {
                    mProgressBar!!.visibility = View.VISIBLE
                }
            }
        })

        mWebView?.getLoadPageFinishedObservable()?.subscribe({ str: String? ->
            if (mProgressBar != null) {
                // The spinner is hidden on every page finish, regardless of network state.
                mProgressBar!!.visibility = View.GONE
            }
        })

        // Offline, the navigation is replaced by the failure page and is not passed on. Online,
        // the URL goes through the presenter to OnboardingModule.handleOnboardingUri.
        mWebView?.getOverrideUrlObservable()?.subscribe({ url ->
            if (!presenter.checkNetworkAvailable()) {
                Log.i(TAG, "override url not possible, don't have networking")
                mWebView?.loadDataWithBaseURL(null, presenter.failedPage, "text/html", "UTF-8", null)
                if (mProgressBar != null) {
                    mProgressBar!!.visibility = View.GONE
                }
                return@subscribe
            }
            presenter.handleOnboardingUrl(url)
        })

        // In the activation-limit expression below, && binds tighter than ||. The flag is
        // therefore true if the saved state merely contains the key, whose value is never read, or
        // if the intent extra is non-null and true. The extra must be a Boolean for the cast to
        // succeed.
        val isRegisterDeviceFeatureEnable = presenter.isFeatureDeviceRegistration
        // The activation limit flag comes either from the saved state or from the launching intent
        val hasActivationLimit: Boolean = savedInstanceState?.containsKey(OnboardingModule.Companion.DEVICE_ACTIVATION_LIMIT) == true
                || activity.intent?.extras
                    ?.get(OnboardingModule.Companion.DEVICE_ACTIVATION_LIMIT) != null && activity.intent?.extras
                    ?.get(OnboardingModule.Companion.DEVICE_ACTIVATION_LIMIT) as Boolean

        // A login is tried only when online and device registration is off. On success, onCreate
        // returns without loading any page and provisioning takes over.
        if (presenter.checkNetworkAvailable() && !isRegisterDeviceFeatureEnable) {
            if (presenter.attemptToLogIn() == true) {
                Log.i(TAG, "We have already stored username/password, trigger provisioning login")
                return
            }
        }

        // Online with no activation limit, the onboarding URL is loaded, unless an onboarding ID
        // is awaited; then only a toast appears and the web view is left as it is. Otherwise, for
        // example online with the limit flag set, the failure page is shown.
        if (!hasActivationLimit && presenter.checkNetworkAvailable()) {
            if (presenter.waitingIDForOnboarding() == false) {
                Log.i(TAG, "Start to load url= " + presenter.urlToLoad)
                reloadWebView(presenter.urlToLoad)
            } else {
                toastShort(R.string.tRegisterDeviceIdMessage)
            }

        } else {
            Log.i(TAG, "Have device activation limit or dont have networking")
            mWebView?.loadDataWithBaseURL(null, presenter.failedPage, "text/html", "UTF-8", null)
        }
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)

        // Subscribing here and unsubscribing in onStop limits presenter events to the started
        // period.
        presenter.subscribe(this)
    }

    @MainThread
    override fun onStop(isFinalDestruction: Boolean) {
        super.onStop(isFinalDestruction)

        presenter.unsubscribe()
    }

    @MainThread
    override fun onDestroy(isFinalDestruction: Boolean) {
        super.onDestroy(isFinalDestruction)

        if (presenter.isFeatureLockedRotation) {
            // This undoes the orientation lock applied in onCreate.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is OnboardingWebViewPresenter.Events) {
            when (event.type as OnboardingWebViewPresenter.Events) {
                OnboardingWebViewPresenter.Events.NETWORK_DISCONNECTED -> {
                    if (mProgressBar != null) {
                        mProgressBar!!.visibility = View.GONE
                    }
                    toastShort(R.string.tNoDataNetworkAvailable)
                    // The data is the failure page HTML supplied by onNetworkDisconnected.
                    mWebView?.loadDataWithBaseURL(null, event.data as String, "text/html", "UTF-8", null)
                }
                OnboardingWebViewPresenter.Events.RELOAD_WEBVIEW -> {
                    // While registration is enabled and incomplete, every reload request becomes a
                    // registration request. The presenter's onRegisterDeviceResult fires
                    // RELOAD_WEBVIEW again, which re-enters this check.
                    if (presenter.isFeatureDeviceRegistration && !presenter.isCompleteRegisterDeviceID) {
                        presenter.handleRegisterDeviceId()
                        return
                    }
                    val data = event.data as String?
                    val url: String = if (TextUtils.isEmpty(data)) {
                        presenter.urlToLoad
                    } else {
                        data!!
                    }
                    reloadWebView(url)
                }
            }
        }
    }

    fun reloadWebView(url: String) {
        // History and cache are cleared first, so the new URL loads without back navigation to or
        // cached content from earlier pages.
        mWebView?.clearHistory()
        mWebView?.clearCache(true)
        mWebView?.loadUrl(url)
        Log.i(TAG, "reload web view with url = $url")
    }

    override fun getPresenterClass(): Class<Presenter> {
        // The cast is unchecked; a subclass bound to a narrower Presenter still gets the base
        // presenter class unless it overrides this.
        return OnboardingWebViewPresenter::class.java as Class<Presenter>
    }

    override fun getTitle(): String {
        return ""
    }

    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        // A config carrying the activation-limit key, whatever its value, shows the failure page,
        // matching the saved-state check in onCreate.
        if (config != null && config.containsKey(OnboardingModule.Companion.DEVICE_ACTIVATION_LIMIT)) {
            mWebView?.loadDataWithBaseURL(null, presenter.failedPage, "text/html", "UTF-8", null)
        }
    }
}
