/*
 * Observes one text setting, reading it with settings.getStr on subscribe and after each change.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class StringSettingRxObservable(settings: Settings, setting: ESetting)
    : SettingRxObservable<String>(settings, setting, { settings.getStr(setting) })
