package com.lanvino.common.controller.accounts.core;

import androidx.annotation.Nullable;

/** Why an account is not registered: a code (SIP response, SDK error) and a text for the user. */
public interface IAccountError {
    int getCode();

    @Nullable
    String getDescription();
}
