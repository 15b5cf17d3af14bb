package com.lanvino.common.controller.accounts.core.registration;

/**
 * Registration state of an account, and the common meaning of every channel's own state.
 * Registering and Unregistering are the waiting states; the others are settled.
 */
public enum ERegistrationState {
    Unregistered,
    Registering,
    Registered,
    Unregistering,
    RegistrationFailed;

    /** True for the states that wait for an answer of the server. */
    public boolean isWaiting() {
        return this == Registering || this == Unregistering;
    }
}
