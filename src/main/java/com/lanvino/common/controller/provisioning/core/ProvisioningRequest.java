/*
 * Holds the fixed inputs of one provisioning exchange (type, credentials, URL and two flags)
 * together with the parts that change while it runs: state, error, response document and settings
 * transaction. The setters for those parts are package-private, so only code in this package can
 * move a request forward, and code elsewhere can only read them. State and error are volatile, so
 * a thread polling getState() or getError() sees the latest write without taking a lock. The
 * response document and the transaction are not volatile. Their getters throw until both have been
 * supplied, so processors must run only after that.
 */
package com.lanvino.common.controller.provisioning.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.core.Settings;

import org.w3c.dom.Document;

/**
 * One exchange with the provisioning server: the credentials sent, and what came back. The
 * processors read getResponseDoc() and write to getSettings(), a settings transaction that is
 * committed only when the whole answer has been applied.
 */
public class ProvisioningRequest {

    public enum EType {
        Login,
        Refresh
    }

    /**
     * A request starts as Created. Only the package's setState() moves it on, and this class does
     * not check the order of the states it is given.
     */
    public enum ERequestState {
        Created,
        InProgress,
        FinishedSuccess,
        FinishedError,
        Cancelled
    }

    @NonNull private final EType mType;
    @NonNull private final String mUsername;
    @NonNull private final String mPassword;
    @NonNull private final String mUrl;
    private final boolean mRememberMe;
    private final boolean mLoginWithCP;

    /**
     * Volatile because setState() may write it on one thread while another thread reads it through
     * getState(), with no lock involved.
     */
    private volatile ERequestState mState = ERequestState.Created;
    /**
     * Starts as an error of kind None, so getError() never returns null and isError() stays false
     * until setError() replaces it.
     */
    @NonNull private volatile ProvisioningError mError = new ProvisioningError();
    @Nullable private Document mResponseDoc;
    @Nullable private Settings.Transaction mSettings;

    public ProvisioningRequest(@NonNull EType type, @NonNull String username, @NonNull String password,
                               @NonNull String url, boolean rememberMe, boolean loginWithCP) {
        mType = type;
        mUsername = username;
        mPassword = password;
        mUrl = url;
        mRememberMe = rememberMe;
        mLoginWithCP = loginWithCP;
    }

    @NonNull
    public EType getType() {
        return mType;
    }

    @NonNull
    public String getUsername() {
        return mUsername;
    }

    @NonNull
    public String getPassword() {
        return mPassword;
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }

    public boolean isRememberMe() {
        return mRememberMe;
    }

    public boolean isLoginWithCP() {
        return mLoginWithCP;
    }

    @NonNull
    public ERequestState getState() {
        return mState;
    }

    void setState(@NonNull ERequestState state) {
        mState = state;
    }

    @NonNull
    public ProvisioningError getError() {
        return mError;
    }

    void setError(@NonNull ProvisioningError error) {
        mError = error;
    }

    /** The server's XML answer; set before the processors run. */
    @NonNull
    public Document getResponseDoc() {
        // Throws instead of returning null, so a processor called before setResponseDoc() fails at
        // once instead of working on nothing.
        if (mResponseDoc == null) {
            throw new IllegalStateException("No response yet");
        }
        return mResponseDoc;
    }

    void setResponseDoc(@NonNull Document responseDoc) {
        mResponseDoc = responseDoc;
    }

    /** Where the processors write; set before they run. */
    @NonNull
    public Settings.Transaction getSettings() {
        if (mSettings == null) {
            throw new IllegalStateException("No settings transaction yet");
        }
        return mSettings;
    }

    void setSettings(@NonNull Settings.Transaction settings) {
        mSettings = settings;
    }

    @NonNull
    @Override
    public String toString() {
        // The password is left out of this text; the username, URL, state and error are included.
        return "ProvisioningRequest{" + mType + ", " + mUsername + " @ " + mUrl + ", " + mState + ", " + mError + "}";
    }
}
