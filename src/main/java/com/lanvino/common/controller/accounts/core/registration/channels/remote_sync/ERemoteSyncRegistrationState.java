/*
 * Maps each state of the remote-sync connection onto the account-level registration state, so the
 * account layer can read this channel through getState() like any other. None of its states maps
 * to Unregistering.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/** States of the remote-sync channel (the connection to the sync server). */
public enum ERemoteSyncRegistrationState implements IRegistrationChannelState {
    Disconnected(ERegistrationState.Unregistered),
    Connecting(ERegistrationState.Registering),
    Connected(ERegistrationState.Registered),
    /**
     * A failed connection counts as a failed registration for the account.
     */
    ConnectionFailed(ERegistrationState.RegistrationFailed);

    private final ERegistrationState mState;

    ERemoteSyncRegistrationState(ERegistrationState state) {
        mState = state;
    }

    @NonNull
    @Override
    public ERegistrationState getState() {
        return mState;
    }
}
