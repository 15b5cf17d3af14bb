package com.lanvino.common.controller.accounts.core;

import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.Set;

/** A state observer that is also told which settings of an account are about to be updated. */
public interface IAccountObserver extends IAccountsStateObserver {
    void onUpdateRequested(@Nullable Account account, @Nullable Set<EAccountSetting> settings);
}
