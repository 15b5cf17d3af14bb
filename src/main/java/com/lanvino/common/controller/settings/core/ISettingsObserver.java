package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

public interface ISettingsObserver {
    /** Called once per committed change, with the observed settings that changed. */
    void onSettingsChanged(Set<ESetting> changedSettings);
}
