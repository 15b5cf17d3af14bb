/*
 * Lists the states SipRegistrationChannelImpl moves through and maps each one to the account-level
 * state of the same name, which getState() returns. The channel casts its generic state back to
 * this type.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/** States of the SIP registration channel. */
public enum ESipRegistrationState implements IRegistrationChannelState {
    Unregistered(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    /**
     * Lasts until the SDK confirms the end of registration or the channel's timeout marks the
     * channel Unregistered.
     */
    Unregistering(ERegistrationState.Unregistering),
    /**
     * Used by SipRegistrationChannelImpl when there is no usable network, when the SDK reports a
     * failure, when the server drops a registration that is still wanted, and when registering
     * times out.
     */
    RegistrationFailed(ERegistrationState.RegistrationFailed);

    private final ERegistrationState mState;

    ESipRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @NonNull
    @Override
    public ERegistrationState getState() {
        return mState;
    }
}
