/*
 * Binds SettingRxObservable to one integer setting, supplying its value through
 * settings.getInt(setting).
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class IntSettingRxObservable(settings: Settings, setting: ESetting)
    : SettingRxObservable<Int>(settings, setting, { settings.getInt(setting) })
