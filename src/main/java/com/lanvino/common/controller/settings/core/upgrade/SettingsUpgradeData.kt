package com.lanvino.common.controller.settings.core.upgrade

import com.lanvino.common.controller.settings.core.SettingData
import com.lanvino.common.controller.settings.core.storage.ISettingsStorage

/**
 * A snapshot of everything in settings storage, grouped by owner.
 */
class SettingsUpgradeData(storage: ISettingsStorage) {
    private val byOwner: Map<String, List<SettingData>> = storage.all.groupBy { it.owner }

    /** Every owner with stored values, the default owner "" always among them; sorted. */
    val owners: MutableList<String>
        get() = (byOwner.keys + "").distinct().sorted().toMutableList()

    fun getOwnerSettings(owner: String) = OwnerSettings(owner, byOwner[owner].orEmpty())

    class OwnerSettings(val owner: String, settings: List<SettingData>) {
        /** Stored values of this owner by setting name. */
        val all: Map<String, SettingData> = settings.associateBy { it.settingStr }
    }
}
