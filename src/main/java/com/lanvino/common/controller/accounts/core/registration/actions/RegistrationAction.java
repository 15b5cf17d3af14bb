/*
 * Carries a queued step's type and the request context that names who asked for it.
 * AbstractRegistrationChannel switches on the type and passes the whole action to the matching
 * step method, and toString gives the type and origin name for logs.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;

/** One queued step of a registration channel. Channels subclass it to carry SDK events. */
public class RegistrationAction {
    private final ERegistrationAction mType;
    private final RegistrationRequestContext mRequestContext;

    public RegistrationAction(@NonNull ERegistrationAction type, @NonNull RegistrationRequestContext requestContext) {
        mType = type;
        mRequestContext = requestContext;
    }

    @NonNull
    public ERegistrationAction getType() {
        return mType;
    }

    @NonNull
    public RegistrationRequestContext getRequestContext() {
        return mRequestContext;
    }

    @NonNull
    @Override
    public String toString() {
        return mType + " (" + mRequestContext.getOrigin().getName() + ")";
    }
}
