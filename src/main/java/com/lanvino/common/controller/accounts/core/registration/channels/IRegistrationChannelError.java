package com.lanvino.common.controller.accounts.core.registration.channels;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.IAccountError;

/** An error reported by one registration channel. */
public interface IRegistrationChannelError extends IAccountError {
    @NonNull
    ERegistrationChannel getChannel();
}
