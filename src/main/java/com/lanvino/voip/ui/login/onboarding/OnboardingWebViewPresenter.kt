/*
 * Connects the onboarding web view screen to the app's settings, provisioning, onboarding module
 * and network module. Each property reads its value fresh on every access through BriaGraph, so
 * nothing from settings is cached here. Between onCreate and onDestroy it observes
 * OnboardingModule and network changes. It turns those callbacks into two presenter events for the
 * screen: RELOAD_WEBVIEW, with an optional URL, and NETWORK_DISCONNECTED, which carries the
 * failure page HTML.
 */
package com.lanvino.voip.ui.login.onboarding

import android.text.TextUtils

import androidx.annotation.MainThread
import androidx.annotation.RawRes

import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import java.io.IOException

class OnboardingWebViewPresenter : AbstractPresenter(), OnboardingModule.IObserver, INetworkObserver {
    private var mNetworkModule: NetworkModule? = null

    /**
     * The onboarding URL comes from settings and is passed through LocalString.getBrandedString
     * with the presenter context, so the branded form is what gets loaded.
     */
    val urlToLoad: String
        get() = LocalString.getBrandedString(context, settings.getStr(ESetting.UrlToOnboardingWebPage))

    val loadingPage: String
        get() = getString(R.string.LocalConnectingHtmlPage)

    /**
     * The raw resource is read and decoded again on every access; if reading fails, the result is
     * an empty page.
     */
    val failedPage: String
        get() = getResourcePage(R.raw.onboarding_failedtoconnect)

    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val onboardingModule: OnboardingModule
        get() = BriaGraph.onboardingModule

    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning

    enum class Events : IPresenterEventTypeEnum {
        NETWORK_DISCONNECTED,
        RELOAD_WEBVIEW
    }

    @MainThread
    override fun onCreate() {
        super.onCreate()

        // The module is kept in a field so onDestroy detaches from the same instance it attached
        // to. checkNetworkAvailable instead reads BriaGraph directly.
        mNetworkModule = BriaGraph.networkModule

        // Both observers are attached weakly and detached in onDestroy, so callbacks only arrive
        // while the presenter is alive.
        onboardingModule.observable.attachWeakObserver(this)

        mNetworkModule?.attachWeakObserver(this)
    }

    @MainThread
    override fun onDestroy() {
        super.onDestroy()

        onboardingModule.observable.detachObserver(this)

        mNetworkModule?.detachObserver(this)
    }

    /**
     * Starts a provisioning login only when the stored username, password and server URL are all
     * non-empty (TextUtils.isEmpty treats null and "" alike). For example, username "a", password
     * "" and server "x" gives false plus a debug log. A true result tells the screen to skip
     * loading any page.
     */
    fun attemptToLogIn(): Boolean {

        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val serverUrl = settings.getStr(ESetting.ProvisioningServerUrl)

        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(serverUrl))
        {
            provisioning.logIn(username, password, serverUrl)
            return true
        }

        debug("[Onboarding] attemptToLogIn(): Parameters missing. \n" +
                "Username: " + username + "\n" +
                "Password: " + (if (TextUtils.isEmpty(password)) "" else "****") + "\n" +
                "Server URL: " + serverUrl)

        return false
    }

    private fun getResourcePage(@RawRes resId: Int): String {
        var page = ""

        try {
            resources.openRawResource(resId).use { inputStream ->
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)

                page = String(buffer, Charsets.UTF_8)
            }
        } catch (ex: IOException) {
            // The IOException is logged and the empty initial page is returned instead of
            // propagating.
            Log.e(TAG, "[Onboarding] getErrorPage(): Unable to get the error page.", ex)
        }

        return page
    }

    /**
     * OnboardingModule supplies a URL. It travels as event data, and the screen loads it unless
     * device registration is still pending.
     */
    override fun fireReloadWebView(url: String) {
        firePresenterEvent(Events.RELOAD_WEBVIEW, url)
    }

    override fun onNetworkConnected(conType: ENetworkType, cellType: EMobileType) {
        // No data is attached, so the screen falls back to urlToLoad after reconnecting.
        firePresenterEvent(Events.RELOAD_WEBVIEW)
    }

    override fun onNetworkDisconnected() {
        // The failure page HTML travels as the event data; the screen loads it with
        // loadDataWithBaseURL.
        firePresenterEvent(Events.NETWORK_DISCONNECTED, failedPage)
    }

    /**
     * The device counts as online whenever the connection type is anything other than NONE.
     */
    fun checkNetworkAvailable(): Boolean = BriaGraph.networkModule.connectionType != ENetworkType.NONE

    fun waitingIDForOnboarding(): Boolean {
        return onboardingModule.waitingIdForOnboarding()
    }

    val isFeatureDeviceRegistration: Boolean
        get() = settings.getBool(ESetting.FeatureDeviceRegistration)

    fun handleRegisterDeviceId() {
        onboardingModule.registerDevice()
    }

    fun handleOnboardingUrl(url: String) {
        onboardingModule.handleOnboardingUri(url)
    }

    val isFeatureLockedRotation: Boolean
        get() = settings.getBool(ESetting.FeatureLockedRotationOnWebView)

    override fun onRegisterDeviceResult(result: Boolean) {
        // The result is ignored. The screen re-checks isCompleteRegisterDeviceID on this event
        // and, if registration is still incomplete, requests registration again instead of loading
        // a page.
        firePresenterEvent(Events.RELOAD_WEBVIEW)
    }

    val isCompleteRegisterDeviceID: Boolean
        get() = onboardingModule.isRegisterDeviceComplete

    companion object {
        private val TAG = "OnboardingWebViewPresenter"
    }
}
