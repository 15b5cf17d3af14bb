/*
 * Registers this device with a provisioning server by POSTing a generated XML body, stores the
 * credentials parsed from the XML reply, and turns onboarding links into settings writes, logins
 * or web view reloads. Two registration flows exist, and the DeviceRegNeedsActivationCode setting
 * chooses between them: one starts from an activation code, the other first fetches a push token.
 * Both flows and the push-triggered wipe check share one pipeline: triggerRequest under
 * requestLock, then parsedInputStreamRequest, then parseResultToOnboardingData. Settings is the
 * shared state between flows. Results reach IObserver listeners, and destroy disposes the running
 * subscriptions.
 */
package com.lanvino.common.controller.onboarding

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.onboarding.OnboardingModule.Companion.RegisterType
import com.lanvino.common.controller.onboarding.OnboardingModule.Companion.RegisterType.REFRESH
import com.lanvino.common.controller.onboarding.OnboardingModule.Companion.RegisterType.REGISTER
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.push_old.PushMessageHelper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.LogUtils
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Utils
import com.lanvino.common.util.http.v2.CpcHttpConnection
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.helpers.DefaultHandler

/**
 * Constructing the module runs startInit, so the push subscription starts at once and, depending
 * on settings, a registration request or a provisioning refresh may start too.
 */
class OnboardingModule(private val mContext: Context,
                       private val settings: Settings,
                       private val provisioning: IProvisioning,
                       private val pushMessageDispatcherObservable: Observable<Bundle>) {

    /**
     * Also reassigned by wipe, so this holds whichever of those two requests started last, and
     * destroy disposes only that one.
     */
    private var disposableRegisterAiratelDevice: Disposable? = null
    private var disposableRegisterOnboardigDevice: Disposable? = null
    /**
     * Assigned in startInit, which init always runs, so destroy can read it without an
     * initialization error.
     */
    private lateinit var disposablePushMessageContent: Disposable
    /**
     * Written by triggerRequest and read by callers inside the same requestLock block, so each
     * response code is paired with the connection that produced it.
     */
    private var urlConnection: CpcHttpConnection? = null
    // Held while a request is sent and its connection taken, so flows never read each other's.
    private val requestLock = Any()
    /**
     * Backs the public observable; every callback goes out through notifyObserver.
     */
    private val mObservers = SyncObservableDelegate<IObserver>()

    companion object {
        private const val TAG = "OnboardingModule"
        // Query keys read by handleOnboardingUri; an absent or empty value leaves the matching
        // setting unchanged.
        val USERNAME_QUERY_KEY = "username"
        val PASSWORD_QUERY_KEY = "password"
        val PROV_SERVER_URL = "url"
        //Milliseconds
        val ONBOARDING_REQUEST_TIME_OUT = 60000
        var DEVICE_ACTIVATION_LIMIT = "Device Activation Limit Reached"
        // Scheme and query keys for the branch in handleOnboardingUri; LUCKY_RESTART is matched as
        // a substring of the whole URL, not as a parameter.
        val LUCKY_MOBILE_SCHEME = "luckymobile"
        val LUCKY_OPEN_URL = "open_url"
        val LUCKY_RESTART = "restart"
        val LUCKY_REDIRECT = "redirect"
        val ACTIVATION_CODE_QUERY_KEY = "activationCode"


        // Selects the endpoint setting in triggerRequest and is passed on to the XML body
        // generator.
        enum class RegisterType {
            REGISTER,
            REFRESH
        }
    }

    /**
     * Callbacks come on the caller's thread for synchronous paths, such as link handling or the
     * stored-credentials shortcut, and on an RxJava worker thread after a network request.
     */
    interface IObserver {
        fun onRegisterDeviceResult(result: Boolean)
        fun fireReloadWebView(url: String)
    }

    val observable: IObservable<IObserver>
        get() = mObservers

    init {
        startInit()
    }

    /**
     * Becomes true only through fireRegisterDeviceResult(true), which includes the shortcut where
     * credentials were already stored.
     */
    val isRegisterDeviceComplete: Boolean
        get() = settings.getBool(ESetting.RegisterOnboardingComplete)

    @SuppressLint("RxSubscribeOnError")
    fun startInit() {
        // observeOn moves handlePushMessage, and the wipe request it may start, off the emitting
        // thread; bundles whose "cpc" value is missing or empty are skipped.
        disposablePushMessageContent = pushMessageDispatcherObservable.observeOn(Schedulers.io())
                .subscribe { bundle ->
                    val cpc = bundle.getString("cpc")
                    if (!TextUtils.isEmpty(cpc)) {
                        handlePushMessage(cpc!!)
                    }
                }


        // In activation-code mode this returns before the refresh below as well, so
        // FeatureWarningDialogAndWipeOnLogout triggers nothing here.
        if (waitForActivationCode()) {
            // in the activation code flow the device is registered later from handleOnboardingUri
            return
        }
        // below Android M register right away
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // On M and above, startInit starts no registration; it only happens when something
            // calls the public registerDevice.
            registerDevice()
        }

        if (settings.getBool(ESetting.FeatureWarningDialogAndWipeOnLogout)) {
            provisioning.triggerRefresh()
        }

    }


    private fun handlePushMessage(cpc: String) {
        // The comparison ignores case but nothing else, so the same JSON with extra whitespace
        // will not start the wipe check.
        if (cpc.equals("{\"event\":\"contentsAvailable\"}", ignoreCase = true)) {
            wipe()
        }
    }

    /**
     * Observers are notified before OnboardingInProgress is cleared, so waitingIdForOnboarding
     * still returns true inside onRegisterDeviceResult.
     */
    private fun fireRegisterDeviceResult(result: Boolean) {
        Log.i(TAG, "Finished register devices")
        notifyObserver(INotificationAction<IObserver> { observer -> observer.onRegisterDeviceResult(result) })
        // clear flags
        settings.set(ESetting.OnboardingInProgress, false)

        //TODO set flag only if login succeed
        if (result)
            settings.set(ESetting.RegisterOnboardingComplete, true)
    }

    /**
     * Passes an empty URL; what a reload to "" means is left to the observer.
     */
    private fun fireToReloadWebView() = fireToReloadWebView("")

    private fun fireToReloadWebView(url: String) {
        // tell webView to reload
        notifyObserver(INotificationAction<IObserver> { observer -> observer.fireReloadWebView(url) })
    }


    @SuppressLint("MissingPermission")
    fun registerDevice() {
        // Without Play services it returns silently: no observer callback, and
        // OnboardingInProgress is left as it was.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
            return
        }

        if (waitForActivationCode())
            registerOnboardingDevice()
        else
            registerAiratelDevice()
    }

    @SuppressLint("MissingPermission")
    private fun registerOnboardingDevice() {
        Log.i(TAG, "Start register onboarding device: ")

        updateUserNameSetting()
        // The lock covers both sending the request and reading urlConnection, so a concurrent wipe
        // or registration cannot swap the connection in between; the body is read after the lock
        // is released.
        disposableRegisterOnboardigDevice = Observable.fromCallable { synchronized(requestLock) { triggerRequest(REGISTER) to urlConnection } }
                .map { (code, connection) ->
                    if (code != HttpURLConnection.HTTP_OK) {
                        // Any non-200 code, including a 3xx since redirects are disabled, ends in
                        // the error callback and a false result.
                        throw Exception("Error performing HTTP post request for register devices" + code)
                    }
                    connection!!.inputStream
                }
                .subscribeOn(Schedulers.io())
                .flatMap { inputStream -> Observable.fromCallable { parsedInputStreamRequest(inputStream) } }
                .subscribeOn(Schedulers.io())
                .flatMap { s ->
                    Observable.fromCallable {
                        Log.i(TAG, "Server response result= $s")
                        parseResultToOnboardingData(s)
                    }
                }
                .subscribeOn(Schedulers.io())
                .subscribe({ onboardingData ->
                    Log.i(TAG, "Result from request register devices is successful")
                    // A null parse result makes the !! throw inside onNext, which RxJava 2's
                    // lambda subscriber routes to the error callback, so observers still get
                    // false.
                    val isSuccess = updateDataSettingsFromResponse(onboardingData!!)
                    fireRegisterDeviceResult(isSuccess)
                }) { error ->
                    fireRegisterDeviceResult(false)
                    Log.i(TAG, "error", error)
                }
    }

    @SuppressLint("MissingPermission")
    private fun registerAiratelDevice() {
        // Either feature flag being off ends this with no callback and without touching
        // OnboardingInProgress.
        if (!settings.getBool(ESetting.FeaturePush)) {
            return
        }
        if (!settings.getBool(ESetting.FeatureDeviceRegistration)) {
            return
        }
        // Set before the credential check, so every later path clears it through
        // fireRegisterDeviceResult, unless destroy disposes the request first.
        settings.set(ESetting.OnboardingInProgress, true)

        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        // With both credentials already stored, success is reported with no request. Clearing them
        // with handleClearUsernameAndPassword makes the next call send one.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            fireRegisterDeviceResult(true)
            return
        }
        Log.i(TAG, "Start register Airatel device: ")

        // Overwrites ProvisioningUsername with the hashed device id before the request, and
        // triggerRequest sends it as deviceId; the check above saw the earlier value.
        updateUserNameSetting()
        disposableRegisterAiratelDevice = PushMessageHelper.fetchPushToken(mContext).toObservable()
                .subscribeOn(Schedulers.io())
                .map { token ->
                    Log.i(TAG, "Token from register devices is  =  $token")
                    // The fresh token is saved before the request body is built from settings.
                    PushMessageHelper.savePushToken(mContext, token)
                    val (code, connection) = synchronized(requestLock) { triggerRequest(REGISTER) to urlConnection }
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw Exception("Error performing HTTP post request for register devices" + code)
                    }
                    connection!!.inputStream
                }
                .map { inputStream ->
                    Log.i(TAG, "Found input stream= $inputStream")
                    parsedInputStreamRequest(inputStream)
                }
                .map { result ->
                    Log.i(TAG, "Server response result= $result")
                    parseResultToOnboardingData(result)
                }
                .subscribe({ onboardingData ->
                    Log.i(TAG, "Result from request register devices is successful")
                    // In this mode success depends only on phoneId being present in the reply.
                    val result = updateDataSettingsFromResponse(onboardingData!!)
                    fireRegisterDeviceResult(result)

                }) { error ->
                    fireRegisterDeviceResult(false)
                    Log.i(TAG, "error", error)
                }
    }


    private fun wipe() {
        // Sends the REFRESH request to ProvisioningRefreshUrl. Non-200 codes, parse failures and a
        // null result are only logged here, and no observer is notified.
        disposableRegisterAiratelDevice = Observable.fromCallable { synchronized(requestLock) { triggerRequest(REFRESH) to urlConnection } }
                .map { (responseCode, connection) ->
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw  Exception("Error performing HTTP post request for register devices" + responseCode)
                    }
                    connection!!.inputStream
                }
                .subscribeOn(Schedulers.io())
                .flatMap { inputStream -> Observable.fromCallable { parsedInputStreamRequest(inputStream) } }
                .subscribeOn(Schedulers.io())
                .flatMap { parsedString -> Observable.fromCallable { parseResultToOnboardingData(parsedString) } }
                .subscribe({ onboardingData ->
                    if (onboardingData!!.isWipe) {
                        // Data is wiped only when the parsed reply sets isWipe; a reply that does
                        // not set it changes nothing.
                        handleWipeData()
                    }
                }, { error -> Log.i(TAG, "error", error) }
                )
    }


    @Throws(IOException::class)
    internal fun parsedInputStreamRequest(result: InputStream): String {
        // Reads the whole body into memory as UTF-8; use closes the reader and the response stream
        // with it.
        BufferedReader(InputStreamReader(result, Charsets.UTF_8)).use { bufferedReader -> return bufferedReader.readText() }
    }


    /**
     * Callers must hold requestLock and read urlConnection right after this returns. responseCode
     * waits for the reply headers, so this blocks for up to the configured timeouts.
     */
    private fun triggerRequest(type: RegisterType): Int {
        val deviceId = settings.getStr(ESetting.ProvisioningUsername)
        val fcmToken = settings.getStr(ESetting.ProvisioningPassword)
        val pushToken = settings.getStr(ESetting.GcmRegistrationId)
        // REGISTER posts to DeviceRegistrationUrl; REFRESH posts to ProvisioningRefreshUrl.
        val endPoint = settings.getStr(if (type == REGISTER)
            ESetting.DeviceRegistrationUrl
        else ESetting.ProvisioningRefreshUrl)

        val body = OnboardingHelper.generateXmlForRequest(mContext, settings, deviceId, pushToken, fcmToken, type)


        // An empty or malformed endpoint throws here, and the Rx error path of the calling flow
        // handles it.
        val url = URL(endPoint)
        urlConnection = Factories.getHttpClientFactory().newHttpConnection(url)

        // Certificate verification is relaxed when either the setting or the client config asks
        // for it.
        val shouldIgnore = settings.getBool(ESetting.ProvisioningIgnoreTlsCertVerify) || ClientConfig.get().shouldForceSslIgnore()
        // Cert validation
        urlConnection!!.setCustomCpcCertValidation(shouldIgnore)
        // With redirects off, a 3xx reply comes back as its own code and fails the HTTP_OK check.
        urlConnection!!.setInstanceFollowRedirects(false)
        urlConnection!!.setRequestProperty("User-Agent", LocalString.getBrandedString(mContext, settings.getStr(ESetting.HttpUserAgent)))
        urlConnection!!.setRequestMethod("POST")
        // Each limit is 60000 ms.
        urlConnection!!.setConnectTimeout(ONBOARDING_REQUEST_TIME_OUT)
        urlConnection!!.setReadTimeout(ONBOARDING_REQUEST_TIME_OUT)
        urlConnection!!.setDoOutput(true)

        urlConnection!!.setRequestProperty("Content-Type", "text/xml")
        val requestBytes = body.toByteArray()
        // The length is the UTF-8 byte count, not the character count: a body containing "é" is
        // one byte longer than body.length.
        urlConnection!!.setFixedLengthStreamingMode(requestBytes.size)

        val os = urlConnection!!.outputStream
        val bs = BufferedOutputStream(os)

        bs.write(requestBytes)
        bs.flush()
        // Closing the buffered stream also closes the connection's output stream, which must
        // happen before responseCode is read.
        bs.close()

        return urlConnection!!.responseCode
    }

    /**
     * Any failure, such as malformed XML, is logged and returns null. The activation-code mode is
     * read again here, not carried over from the request, to pick the handler.
     */
    internal fun parseResultToOnboardingData(xml: String): OnboardingData? {
        try {
            val onboardingData = OnboardingData()
            val factory: SAXParserFactory = SAXParserFactory.newInstance()
            // the handlers match elements by their local name
            factory.isNamespaceAware = true
            val saxParser = factory.newSAXParser()
            val xmlReader = saxParser.getXMLReader()
            // do not resolve external entities from the server response
            try {
                // If the parser does not support these features, parsing still goes ahead.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false)
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: Exception) {
                Log.i(TAG, "External entity features not supported")
            }

            val saxHandler: DefaultHandler
            if (waitForActivationCode()) {
                saxHandler = IpcoOnboardingHandler(onboardingData)
            } else {
                saxHandler = AiratelOnboardingHandler(onboardingData)
            }

            xmlReader.contentHandler = saxHandler
            // The String is encoded back to UTF-8 bytes, and the handler is passed to parse as
            // well as set on the reader.
            saxParser.parse(ByteArrayInputStream(xml.toByteArray(charset("UTF-8"))), saxHandler)


            // Fields the handler found no elements for keep their defaults, which
            // updateDataSettingsFromResponse then rejects if they are empty.
            return onboardingData
        } catch (e: Exception) {
            Log.i(TAG, "Onboarding data is null ")
            e.printStackTrace()
            return null
        }

    }

    /**
     * @param data provided from server
     * @return false if data is corrupted or username or password is empty
     */
    private fun updateDataSettingsFromResponse(data: OnboardingData): Boolean {
        // The activation-code reply must carry both username and password; both are written in one
        // transaction, so neither is stored alone.
        if (waitForActivationCode()) {
            val username = data.provisioningUserName
            val password = data.provisioningPassword
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                return false
            }

            val t = settings.startTransaction()
            t.set(ESetting.ProvisioningUsername, username)
            t.set(ESetting.ProvisioningPassword, password)
            t.commitUpdates()

        } else {
            // In the other mode only ProvisioningPassword changes; the username stays the hashed
            // device id written before the request.
            val fcmToken = data.phoneId
            if (TextUtils.isEmpty(fcmToken)) {
                return false
            }
            val t = settings.startTransaction()
            t.set(ESetting.ProvisioningPassword, fcmToken)
            t.commitUpdates()
            LogUtils.debug(TAG, "Provisioning password updated")
        }

        return true
    }

    private fun handleWipeData() {
        Log.i(TAG, "Handle wipe data ")
        MdmUtils.wipeAllDataWithPackageManager(mContext)
    }


    @SuppressLint("MissingPermission")
    private fun updateUserNameSetting() {
        // The same hashed id is appended as "id" when a redirect link is handled.
        val userName = Utils.System.getHashedDeviceId(mContext)
        val t = settings.startTransaction()
        t.set(ESetting.ProvisioningUsername, userName)
        t.commitUpdates()
    }


    fun handleClearUsernameAndPassword() {
        // The credentials are cleared only when FeatureOnboarding is on.
        if (!settings.getBool(ESetting.FeatureOnboarding)) {
            return
        }
        Log.i(TAG, "Handle clear provisioning username and password ")
        val t = settings.startTransaction()
        t.set(ESetting.ProvisioningUsername, "")
        t.set(ESetting.ProvisioningPassword, "")
        t.commitUpdates()
    }

    private fun waitForActivationCode(): Boolean {
        // Read on each call, so changing the setting switches flows, handlers and response checks
        // from then on.
        return settings.getBool(ESetting.DeviceRegNeedsActivationCode)
    }

    fun waitingIdForOnboarding(): Boolean {
        // True only while a registration is running and the feature is on.
        return if (settings.getBool(ESetting.FeatureDeviceRegistration)) {
            settings.getBool(ESetting.OnboardingInProgress)
        } else {
            false
        }
    }

    fun handleOnboardingUri(url: String) {
        // Branch order matters: credentials and server URL from the query are stored first,
        // whichever branch runs next.
        val uri = Uri.parse(url)
        val scheme = uri.getScheme()

        if (!TextUtils.isEmpty(uri.getQueryParameter(USERNAME_QUERY_KEY)))
            settings.set(ESetting.ProvisioningUsername, uri.getQueryParameter(USERNAME_QUERY_KEY))

        if (!TextUtils.isEmpty(uri.getQueryParameter(PASSWORD_QUERY_KEY)))
            settings.set(ESetting.ProvisioningPassword, uri.getQueryParameter(PASSWORD_QUERY_KEY))

        if (!TextUtils.isEmpty(uri.getQueryParameter(PROV_SERVER_URL)))
            settings.set(ESetting.ProvisioningServerUrl, uri.getQueryParameter(PROV_SERVER_URL))

        // Handle activation code flow
        if (settings.getBool(ESetting.DeviceRegNeedsActivationCode) && !TextUtils.isEmpty(uri.getQueryParameter(ACTIVATION_CODE_QUERY_KEY))) {
            // The code is stored before registration starts, and the method returns even if
            // registerDevice stops for lack of Play services.
            Log.d(TAG, "[Onboarding] handleOnboardingUri(): Activation code present. Sending registration request.")
            settings.set(ESetting.ActivationCode, uri.getQueryParameter(ACTIVATION_CODE_QUERY_KEY))
            registerDevice()
            return
        }

        // A substring test on the full URL, which comes before the scheme check.
        if (url.contains("id=undefined")) {
            fireToReloadWebView()
            return
        }

        if (scheme.equals(LUCKY_MOBILE_SCHEME)) {
            val endpointUrl = uri.getQueryParameter(LUCKY_REDIRECT)
            val uriOpenUrl = uri.getQueryParameter(LUCKY_OPEN_URL)
            if (!TextUtils.isEmpty(endpointUrl)) {
                fireToReloadWebView(endpointUrl + "/?id=" + Utils.System.getHashedDeviceId(mContext))
            } else if (!TextUtils.isEmpty(uriOpenUrl)) {
                fireToReloadWebView(uriOpenUrl!!)
            } else if (url.contains(LUCKY_RESTART)) {
                fireToReloadWebView()
            }
            // This scheme always returns here, even when no branch matched, so it never reaches
            // the login below.
            return
        }


        // The credentials checked may come from this URI or from earlier settings writes.
        if (!TextUtils.isEmpty(settings.getStr(ESetting.ProvisioningUsername)) && !TextUtils.isEmpty(settings.getStr(ESetting.ProvisioningPassword))) {
            Log.d(TAG, "[Onboarding] handleOnboardingUri(): Username and password present in the URI. Logging in.")
            provisioning.logIn(settings.getStr(ESetting.ProvisioningUsername), settings.getStr(ESetting.ProvisioningPassword), settings.getStr(ESetting.ProvisioningServerUrl), true)
            return
        }

        // Any other link is handed to observers to load as it is.
        fireToReloadWebView(url)

    }


    /**
     * Guards against disposing twice; a null argument stands for a flow that never started.
     */
    @Synchronized
    private fun dispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed)
            disposable.dispose()
    }


    /**
     * A disposed request sends no callback, so OnboardingInProgress can stay true after destroy.
     */
    fun destroy() {
        dispose(disposablePushMessageContent)
        dispose(disposableRegisterAiratelDevice)
        dispose(disposableRegisterOnboardigDevice)
    }

    private fun notifyObserver(action: INotificationAction<IObserver>) {
        mObservers.notifyObservers(action)
    }


}
