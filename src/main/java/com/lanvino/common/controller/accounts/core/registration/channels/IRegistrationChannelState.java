package com.lanvino.common.controller.accounts.core.registration.channels;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;

/** A channel's own state; each one says what it means for the account. */
public interface IRegistrationChannelState {
    @NonNull
    ERegistrationState getState();
}
