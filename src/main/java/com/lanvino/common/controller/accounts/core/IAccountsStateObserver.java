package com.lanvino.common.controller.accounts.core;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;

/**
 * Told of registration changes, on the registration thread. A channel change comes first, with
 * the account's state already updated; onStateChanged follows when the account's state changed.
 */
public interface IAccountsStateObserver {
    void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state);

    void onChannelStateChanged(@NonNull Account account,
                               @NonNull AbstractRegistrationManager.RegistrationChannelId channel,
                               @NonNull IRegistrationChannelState state);
}
