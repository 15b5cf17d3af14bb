package com.lanvino.common.controller.settings.core;

public interface ISettingsOwnerObserver {
    /** Called after the settings owner (the user whose settings are in use) changed. */
    void onOwnerChanged();
}
