/*
 * Runs the provisioning login and refresh exchange and keeps its state. logIn saves the
 * credentials and URL, marks the state InProgress and queues runRequest on a single worker thread.
 * runRequest calls exchange to POST a form and parse the XML answer, then finishSuccess or
 * finishError apply it, unless a newer request or logOut has made it stale. The login state lives
 * only in settings and is written through setLoginState, which posts the change to observers on
 * the main looper. mLastRequest is the shared marker that tells the worker whether its answer
 * still counts.
 */
package com.lanvino.common.controller.provisioning.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.provisioning.core.processors.CallBlockingDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CustomSmsHeadersProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CustomWebTabsProcessor;
import com.lanvino.common.controller.provisioning.core.processors.IProvisioningXmlProcessor;
import com.lanvino.common.controller.provisioning.core.processors.PttProcessor;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The provisioning client. A login posts the credentials to the server URL it is given (the login
 * screen takes it from ESetting.ProvisioningServerUrl); an HTTP 200 answer holding an XML document
 * logs the user in and is applied through the processors, 401 or 403 means wrong credentials, any
 * other status is an error from the server. The state is kept in ESetting.ProvisioningState.
 * Network work runs on a thread of its own; observers are called on the main thread.
 */
public class Provisioning implements IProvisioning {

    private static final String TAG = "Provisioning";
    /**
     * Used as both the connect and the read timeout, in milliseconds, so a silent server holds the
     * worker for up to 30 seconds to connect and 30 more for a stalled read.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Lazily created by get and cleared by destroy, and both hold the class lock while touching
     * it.
     */
    private static Provisioning sInstance;

    @NonNull private final Context mContext;
    @NonNull private final Settings mSettings;
    private final SyncObservableDelegate<IProvisioningObserver> mObservers = new SyncObservableDelegate<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so requests run one after another in the order they were queued, and a
     * refresh queued behind a login waits for it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "Provisioning"));
    /**
     * Run in this order on each answer that parses. Each one gets the request carrying the parsed
     * document and an open settings transaction.
     */
    private final List<IProvisioningXmlProcessor> mProcessors = Arrays.asList(
            new CallBlockingDataProcessor(),
            new CustomSmsHeadersProcessor(),
            new CustomWebTabsProcessor(),
            new PttProcessor());

    /**
     * Written on the caller's thread and read on the worker to decide whether an answer is stale,
     * hence volatile.
     */
    @Nullable private volatile ProvisioningRequest mLastRequest;
    /** The password of the logged-in user, kept for refreshes when it is not remembered. */
    @Nullable private volatile String mSessionPassword;

    @NonNull
    public static synchronized Provisioning get(@NonNull Context context) {
        if (sInstance == null) {
            // Keeps the application context when there is one, so the long-lived instance does not
            // hold on to an activity.
            sInstance = new Provisioning(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private Provisioning(@NonNull Context context) {
        mContext = context;
        mSettings = Settings.get(context);
        // A login that was running when the process ended did not finish.
        if (getLoginState() == EProvisioningState.InProgress) {
            mSettings.set(ESetting.ProvisioningState, EProvisioningState.LoggedOut);
        }
    }

    /**
     * Interrupts a running exchange and discards queued ones, so their state may be left
     * InProgress until the next constructor resets it. The singleton is cleared only if it is
     * still this instance, so a later get builds a fresh one.
     */
    public void destroy() {
        mExecutor.shutdownNow();
        synchronized (Provisioning.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    @Override
    public void attachObserver(@NonNull IProvisioningObserver observer) {
        mObservers.attachWeakObserver(observer);
    }

    @Override
    public void detachObserver(@Nullable IProvisioningObserver observer) {
        mObservers.detachObserver(observer);
    }

    @NonNull
    @Override
    public EProvisioningState getLoginState() {
        // A state never saved reads as null and counts as LoggedOut.
        EProvisioningState state = mSettings.getEnum(ESetting.ProvisioningState, EProvisioningState.class);
        return state == null ? EProvisioningState.LoggedOut : state;
    }

    @Nullable
    @Override
    public ProvisioningRequest getLastRequest() {
        return mLastRequest;
    }

    @Override
    public void logIn(@NonNull String username, @NonNull String password, @NonNull String url) {
        // Remember-me follows the choice saved by the last login.
        logIn(username, password, url, mSettings.getBool(ESetting.ProvisioningRememberPassword), false);
    }

    @Override
    public void logIn(@NonNull String username, @NonNull String password, @NonNull String url, boolean rememberMe) {
        logIn(username, password, url, rememberMe, false);
    }

    @Override
    public void logIn(@NonNull String username, @NonNull String password, @NonNull String url, boolean rememberMe, boolean loginWithCP) {
        // Only one login at a time. A second call while the stored state is InProgress is ignored
        // without any callback. A refresh does not set InProgress, so a login can start during a
        // refresh, and the refresh's answer is then dropped because mLastRequest has moved on.
        if (getLoginState() == EProvisioningState.InProgress) {
            Log.w(TAG, "logIn - a login is already in progress");
            return;
        }
        // The username and URL are trimmed, but the password is sent exactly as typed.
        String trimmedUrl = url.trim();
        ProvisioningRequest request = new ProvisioningRequest(ProvisioningRequest.EType.Login,
                username.trim(), password, trimmedUrl, rememberMe, loginWithCP);
        mLastRequest = request;

        // Saved before the request runs, so the fields stay filled even if the login fails.
        // Without remember-me the stored password is blanked, and the password lives only in the
        // request and, after success, in mSessionPassword.
        Settings.Transaction t = mSettings.startTransaction();
        t.set(ESetting.ProvisioningUsername, request.getUsername());
        t.set(ESetting.ProvisioningServerUrl, trimmedUrl);
        t.set(ESetting.ProvisioningRememberPassword, rememberMe);
        t.set(ESetting.ProvisioningPassword, rememberMe ? password : "");
        t.commitUpdates();

        request.setState(ProvisioningRequest.ERequestState.InProgress);
        // Observers hear InProgress before the worker picks up the request.
        setLoginState(EProvisioningState.InProgress);
        mExecutor.execute(() -> runRequest(request));
    }

    @Override
    public void logOut() {
        Log.d(TAG, "logOut");
        ProvisioningRequest request = mLastRequest;
        // Marking the request Cancelled makes runRequest drop its answer, but the HTTP exchange
        // itself keeps running to its end.
        if (request != null && request.getState() == ProvisioningRequest.ERequestState.InProgress) {
            request.setState(ProvisioningRequest.ERequestState.Cancelled);
        }
        mSessionPassword = null;
        // With remember-me off no password survives logout; with it on, the saved one stays for
        // the next login.
        if (!mSettings.getBool(ESetting.ProvisioningRememberPassword)) {
            mSettings.set(ESetting.ProvisioningPassword, "");
        }
        // Undoes the owner that a successful login set in finishSuccess.
        mSettings.setOwner(Settings.DEFAULT_OWNER);
        // Set even when nobody was logged in, so observers are told either way.
        setLoginState(EProvisioningState.LoggedOut);
    }

    @Override
    public void skipLogin() {
        // Only logs; the state is left as it is.
        Log.d(TAG, "skipLogin - continuing without provisioning, state " + getLoginState());
    }

    @Override
    public void triggerRefresh() {
        if (getLoginState() != EProvisioningState.LoggedIn) {
            Log.d(TAG, "triggerRefresh - not logged in");
            return;
        }
        String username = mSettings.getStr(ESetting.ProvisioningUsername);
        // The in-memory session password comes first, so a user without remember-me can refresh
        // during the same process run. After a restart only a saved password works.
        String password = mSessionPassword != null ? mSessionPassword : mSettings.getStr(ESetting.ProvisioningPassword);
        String url = mSettings.getStr(ESetting.ProvisioningServerUrl).trim();
        // If any of the three is empty, nothing is sent and no observer is called.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(url)) {
            Log.w(TAG, "triggerRefresh - no stored credentials");
            return;
        }
        // A Refresh leaves the login state untouched while it runs; only an Unauthorized failure
        // changes it, in finishError.
        ProvisioningRequest request = new ProvisioningRequest(ProvisioningRequest.EType.Refresh,
                username, password, url, mSettings.getBool(ESetting.ProvisioningRememberPassword), false);
        mLastRequest = request;
        request.setState(ProvisioningRequest.ERequestState.InProgress);
        mExecutor.execute(() -> runRequest(request));
    }

    // ---- the exchange (executor thread)

    private void runRequest(@NonNull ProvisioningRequest request) {
        Log.d(TAG, "runRequest - " + request);
        ProvisioningError error;
        try {
            error = exchange(request);
        } catch (RuntimeException e) {
            Log.e(TAG, "runRequest - failed", e);
            error = new ProvisioningError(ProvisioningError.EError.ErrorProcessingResponse, ProvisioningError.EReason.Other, 0, e.getMessage());
        }
        // A request replaced by a newer one or cancelled by logOut reports nothing. Its processors
        // have already run, but its settings transaction is never committed. Example: logIn A,
        // then logOut, then logIn B: A's answer is dropped and B's is applied.
        if (request != mLastRequest || request.getState() == ProvisioningRequest.ERequestState.Cancelled) {
            Log.d(TAG, "runRequest - cancelled or superseded, answer dropped");
            return;
        }
        if (error == null) {
            finishSuccess(request);
        } else {
            finishError(request, error);
        }
    }

    /** Returns null when the answer was applied, else what went wrong. */
    @Nullable
    private ProvisioningError exchange(@NonNull ProvisioningRequest request) {
        URL url;
        try {
            url = new URL(request.getUrl());
        } catch (MalformedURLException e) {
            // A malformed URL fails before any connection is made, as InvalidUrl with code 0.
            return new ProvisioningError(ProvisioningError.EError.ErrorContactingServer, ProvisioningError.EReason.InvalidUrl, 0, e.getMessage());
        }

        int code;
        byte[] body;
        CpcHttpConnection conn = null;
        try {
            conn = Factories.getHttpClientFactory().newHttpConnection(url);
            conn.setCustomCpcCertValidation(mSettings.getBool(ESetting.ProvisioningIgnoreTlsCertVerify)
                    || ClientConfig.get().shouldForceSslIgnore());
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", LocalString.getBrandedString(mContext, mSettings.getStr(ESetting.HttpUserAgent)));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept", "text/xml, application/xml");
            conn.setDoOutput(true);

            // LinkedHashMap keeps the form fields in this order in the body.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("username", request.getUsername());
            params.put("password", request.getPassword());
            params.put("device", Utils.System.getHashedDeviceId(mContext));
            params.put("client", Utils.Build.getApplicationName(mContext));
            params.put("version", Utils.Build.getVersion(mContext));
            // Encoded by getQuery and sent as UTF-8 bytes, matching the charset in Content-Type.
            byte[] form = HttpBasicUtility.getQuery(params).getBytes(StandardCharsets.UTF_8);
            conn.getOutputStream().write(form);
            conn.getOutputStream().close();

            code = conn.getResponseCode();
            // Only 200 counts. A 401 or 403 becomes ErrorContactingServer with reason
            // Unauthorized, and any other code, such as 500 or 204, becomes ErrorFromServer with
            // reason Other; the code is kept in both.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "exchange - HTTP " + code);
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                    return new ProvisioningError(ProvisioningError.EError.ErrorContactingServer, ProvisioningError.EReason.Unauthorized, code, null);
                }
                return new ProvisioningError(ProvisioningError.EError.ErrorFromServer, ProvisioningError.EReason.Other, code, null);
            }
            try (InputStream in = conn.getInputStream()) {
                body = HttpBasicUtility.readAllBytes(in);
            }
        } catch (SSLException e) {
            Log.w(TAG, "exchange - TLS failure", e);
            return new ProvisioningError(ProvisioningError.EError.ErrorContactingServer, ProvisioningError.EReason.SslException, 0, e.getMessage());
        } catch (IOException e) {
            Log.w(TAG, "exchange - I/O failure", e);
            // Any other I/O failure counts as NoNetwork when no network is connected at that
            // moment, and as Other otherwise.
            ProvisioningError.EReason reason = isNetworkConnected() ? ProvisioningError.EReason.Other : ProvisioningError.EReason.NoNetwork;
            return new ProvisioningError(ProvisioningError.EError.ErrorContactingServer, reason, 0, e.getMessage());
        } finally {
            // Runs on every path, including the early error returns.
            if (conn != null) {
                conn.disconnect();
            }
        }

        Document doc;
        try {
            // Parses the bytes already read, after the connection is closed. Any parse failure
            // becomes ErrorProcessingResponse and keeps the HTTP code.
            doc = parse(body);
        } catch (Exception e) {
            Log.w(TAG, "exchange - unreadable answer", e);
            return new ProvisioningError(ProvisioningError.EError.ErrorProcessingResponse, ProvisioningError.EReason.Other, code, e.getMessage());
        }
        // The document and a new, uncommitted transaction travel on the request. The processors
        // see both, and only finishSuccess commits the transaction.
        request.setResponseDoc(doc);
        request.setSettings(mSettings.startTransaction());
        for (IProvisioningXmlProcessor processor : mProcessors) {
            processor.process(request);
        }
        // Null tells runRequest the exchange succeeded.
        return null;
    }

    @NonNull
    private static Document parse(@NonNull byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        // Where the parser supports it, an answer holding a DOCTYPE fails to parse. If a
        // setFeature call is rejected, the catch only logs and parsing goes on, and a failure on
        // the first call also skips the second.
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (Exception e) {
            Log.d(TAG, "parse - parser features not supported");
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(body));
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as not connected, which gives
        // NoNetwork.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void finishSuccess(@NonNull ProvisioningRequest request) {
        if (request.getType() == ProvisioningRequest.EType.Login) {
            // The signed-in user owns the settings that the server sends.
            mSettings.setOwner(request.getUsername());
        }
        // The only place the processors' writes take effect; a failed or stale request never gets
        // here.
        request.getSettings().commitUpdates();
        request.setState(ProvisioningRequest.ERequestState.FinishedSuccess);
        storeRequestInfo(request);
        if (request.getType() == ProvisioningRequest.EType.Login) {
            // Only a login replaces the session password; a refresh keeps the one it was built
            // from.
            mSessionPassword = request.getPassword();
        }
        Log.i(TAG, "finishSuccess - " + request.getType() + " of " + request.getUsername());
        // After a refresh the state is already LoggedIn, but observers are still told again.
        setLoginState(EProvisioningState.LoggedIn);
    }

    private void finishError(@NonNull ProvisioningRequest request, @NonNull ProvisioningError error) {
        request.setError(error);
        request.setState(ProvisioningRequest.ERequestState.FinishedError);
        Log.w(TAG, "finishError - " + request);
        // A failed login stores its outcome and ends LoggedOut. A failed refresh keeps the user
        // logged in unless the server answered 401 or 403.
        if (request.getType() == ProvisioningRequest.EType.Login) {
            storeRequestInfo(request);
            setLoginState(EProvisioningState.LoggedOut);
        } else if (error.getReason() == ProvisioningError.EReason.Unauthorized) {
            // The server no longer accepts the stored credentials.
            mSessionPassword = null;
            setLoginState(EProvisioningState.LoggedOut);
        }
        // Posted to the same main-thread handler as any state change above, so observers hear
        // LoggedOut before the error.
        mMainHandler.post(() -> mObservers.notifyObservers(observer -> observer.onProvisioningError(error)));
    }

    /** Kept for the login flow, which reads how the last login ended (ProvisioningRequestInfo). */
    private void storeRequestInfo(@NonNull ProvisioningRequest request) {
        ProvisioningRequestInfo info = new ProvisioningRequestInfo();
        // Only the request's final state is copied into the stored info.
        info.state = request.getState();
        mSettings.set(ESetting.ProvisioningLastSuccessRequest, info);
    }

    private void setLoginState(@NonNull EProvisioningState state) {
        // Written at once on the calling thread, so getLoginState sees the new state before the
        // posted notification reaches observers.
        mSettings.set(ESetting.ProvisioningState, state);
        mMainHandler.post(() -> mObservers.notifyObservers(IProvisioningObserver::onProvisioningStateChanged));
    }
}
