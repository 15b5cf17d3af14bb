/*
 * Lists the XMPP-over-proxy channel's states with the same one-to-one mapping to account-level
 * states as the SIP and XMPP enums. getState() is what the account layer reads, so it never needs
 * to know this type.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/** States of the XMPP-over-proxy registration channel. */
public enum EXmppProxyRegistrationState implements IRegistrationChannelState {
    Unregistered(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    Unregistering(ERegistrationState.Unregistering),
    /**
     * Maps to RegistrationFailed, so the account layer treats a proxy failure like any other
     * channel's failure.
     */
    RegistrationFailed(ERegistrationState.RegistrationFailed);

    private final ERegistrationState mState;

    EXmppProxyRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @NonNull
    @Override
    public ERegistrationState getState() {
        return mState;
    }
}
