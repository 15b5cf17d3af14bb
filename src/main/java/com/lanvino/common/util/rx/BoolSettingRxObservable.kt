/*
 * Observes one boolean setting, reading it with settings.getBool on subscribe and after each
 * change.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class BoolSettingRxObservable(settings: Settings, setting: ESetting)
    : SettingRxObservable<Boolean>(settings, setting, { settings.getBool(setting) })
