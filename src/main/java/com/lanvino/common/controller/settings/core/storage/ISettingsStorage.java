package com.lanvino.common.controller.settings.core.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.core.SettingData;

import java.util.Collection;
import java.util.List;

/** Where setting values are kept across restarts. */
public interface ISettingsStorage {
    @NonNull
    List<SettingData> getAll();

    @Nullable
    SettingData get(@NonNull String owner, @NonNull String settingStr);

    /** Writes the values (replacing those of the same owner and setting) in one step. */
    void putAll(@NonNull Collection<SettingData> data);

    @Nullable
    String getCurrentOwner();

    void setCurrentOwner(@NonNull String owner);
}
