/*
 * Declares the one callback a registration channel uses to report a state change. The call carries
 * the channel, its new state, an error if there is one, and the request context that caused the
 * change.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;

/** Told of every state a channel sets, on the registration thread. */
public interface IRegistrationChannelObserver {
    /**
     * error is null when the state carries none; SipRegistrationChannelImpl, for example, passes
     * null on every move to Registering.
     */
    void onChannelStateChanged(@NonNull AbstractRegistrationChannel channel,
                               @NonNull IRegistrationChannelState state,
                               @Nullable IRegistrationChannelError error,
                               @NonNull RegistrationRequestContext requestContext);
}
