package com.lanvino.common.controller.provisioning.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** The outcome of a provisioning request; None while it has not failed. */
public class ProvisioningError {

    public enum EError {
        None,
        /** The server could not be reached or refused the credentials (see EReason). */
        ErrorContactingServer,
        /** The server answered with a failure status. */
        ErrorFromServer,
        /** The answer could not be read. */
        ErrorProcessingResponse
    }

    public enum EReason {
        None,
        NoNetwork,
        Unauthorized,
        SslException,
        InvalidUrl,
        Other
    }

    @NonNull private final EError mError;
    @NonNull private final EReason mReason;
    private final int mHttpCode;
    @Nullable private String mMessage;

    public ProvisioningError() {
        this(EError.None, EReason.None, 0, null);
    }

    public ProvisioningError(@NonNull EError error, @NonNull EReason reason, int httpCode, @Nullable String message) {
        mError = error;
        mReason = reason;
        mHttpCode = httpCode;
        mMessage = message;
    }

    @NonNull
    public EError getError() {
        return mError;
    }

    @NonNull
    public EReason getReason() {
        return mReason;
    }

    /** The server's HTTP status, 0 when none was received. */
    public int getHttpCode() {
        return mHttpCode;
    }

    public boolean isError() {
        return mError != EError.None;
    }

    @Nullable
    public String getMessage() {
        return mMessage;
    }

    public void setMessage(@Nullable String message) {
        mMessage = message;
    }

    @NonNull
    @Override
    public String toString() {
        return "ProvisioningError{" + mError + ", " + mReason + ", http " + mHttpCode + ", " + mMessage + "}";
    }
}
