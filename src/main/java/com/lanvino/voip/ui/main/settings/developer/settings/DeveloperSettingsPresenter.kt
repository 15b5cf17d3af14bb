/*
 * Lists every setting of a supported type as a row of text values and writes edited values back to
 * BriaGraph.settings. Each write re-maps the setting and fires ITEM_CHANGED so a subscribed screen
 * can replace the stale row. The type switches in the value, default, input-type and save methods
 * each throw on any type they lack, so they must stay in step.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.text.InputType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Utils

class DeveloperSettingsPresenter : AbstractPresenter() {

    /**
     * Snapshot taken at mapping time; currentBoolValue is false for every non-Boolean setting.
     */
    class Item(val settingName: String, var currentValue: String, val currentBoolValue: Boolean, val defaultValue: String?, val setting: ESetting)

    /**
     * The label is the enum name split at camel-case boundaries; getBool is called only for
     * Boolean settings.
     */
    fun mapToItem(setting: ESetting): Item {
        val settingName = Utils.Text.splitCamelCase(setting.name)
        val value = getSettingValue(setting)
        val defaultValue = getDefaultValue(setting)
        val boolValue = if (setting.type == SettingType.Boolean()) getSettings().getBool(setting) else false
        return Item(settingName, value, boolValue, defaultValue, setting)
    }

    /**
     * Names starting with "feature" in any case are dropped, and sorting uses the raw enum name
     * rather than the split label.
     */
    fun getItems(): List<Item> {
        return ESetting.values()
            .filter { supportedSettingTypes.contains(it.type) }
            .filter { it.name.startsWith("feature", true).not() }
            .sortedBy { it.name }
            .map(::mapToItem)
    }

    private fun getSettings(): Settings = BriaGraph.settings

    /**
     * Booleans read "TRUE" or "FALSE" here, while their defaults read "ON" or "OFF".
     */
    private fun getSettingValue(setting: ESetting) =
        when (setting.type) {
            SettingType.String(), SettingType.EncryptedString() -> getSettings().getStr(setting).toString()
            SettingType.Integer() -> getSettings().getInt(setting).toString()
            SettingType.Long() -> getSettings().getLong(setting).toString()
            SettingType.Float() -> getSettings().getFloat(setting).toString()
            SettingType.Boolean() -> getSettings().getBool(setting).toString().uppercase()
            else -> throw IllegalArgumentException(
                "Unknown setting type: ${setting.type} " +
                        "for setting ${setting.name}"
            )
        }

    /**
     * Only the two string types can yield null, passed on from the defaults store.
     */
    private fun getDefaultValue(setting: ESetting): String? =
        when (setting.type) {
            SettingType.String(), SettingType.EncryptedString() -> SettingDefaults.get(context).getStr(setting)
            SettingType.Integer() -> SettingDefaults.get(context).getInt(setting).toString()
            SettingType.Long() -> SettingDefaults.get(context).getLong(setting).toString()
            SettingType.Float() -> SettingDefaults.get(context).getFloat(setting).toString()
            SettingType.Boolean() -> if (SettingDefaults.get(context).getBool(setting)) "ON" else "OFF"
            else -> throw IllegalArgumentException(
                "Unknown setting type: ${setting.type} " +
                        "for setting ${setting.name}"
            )
        }

    // Input type flags for the value edit field, chosen by setting type
    fun getInputType(setting: ESetting) =
        when (setting.type) {
            // Boolean has no branch and throws, so callers check shouldShowEditDialog first, as
            // the screen's click handler does.
            SettingType.String() -> InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            SettingType.EncryptedString() -> InputType.TYPE_TEXT_VARIATION_PASSWORD
            SettingType.Integer(), SettingType.Long() -> InputType.TYPE_NUMBER_FLAG_SIGNED
            SettingType.Float() -> InputType.TYPE_NUMBER_FLAG_DECIMAL
            else -> throw IllegalArgumentException(
                "Unknown setting type: ${setting.type} " +
                        "for setting ${setting.name}"
            )
        }

    /**
     * For numeric types a null value fails the !! check and text such as "12a" makes the parse
     * throw NumberFormatException, so nothing is stored and no event fires; Boolean throws too and
     * goes through toggleBoolSetting instead.
     */
    fun saveSettingValue(setting: ESetting, value: String?) {
        when (setting.type) {
            SettingType.String(), SettingType.EncryptedString() -> getSettings().set(setting, value)
            SettingType.Integer() -> getSettings().set(setting, value!!.toInt())
            SettingType.Long() -> getSettings().set(setting, value!!.toLong())
            SettingType.Float() -> getSettings().set(setting, value!!.toFloat())
            else -> throw IllegalArgumentException(
                "Unknown setting type: ${setting.type} " +
                        "for setting ${setting.name}"
            )
        }
        // The setting is re-read after the write, so the event carries what the store now holds.
        firePresenterEvent(Events.ITEM_CHANGED, mapToItem(setting))
    }

    fun shouldShowEditDialog(setting: ESetting) = setting.type != SettingType.Boolean()

    fun toggleBoolSetting(item: Item) {
        // This negates the item's snapshot rather than the stored value, so a stale item decides
        // the result.
        getSettings().set(item.setting, item.currentBoolValue.not())
        firePresenterEvent(Events.ITEM_CHANGED, mapToItem(item.setting))
    }

    enum class Events : IPresenterEventTypeEnum {
        ITEM_CHANGED
    }

    companion object {
        /**
         * getItems tests membership against these freshly built instances, so it relies on them
         * comparing equal to each setting's type.
         */
        private val supportedSettingTypes = setOf(
            SettingType.String(),
            SettingType.EncryptedString(),
            SettingType.Integer(),
            SettingType.Long(),
            SettingType.Float(),
            SettingType.Boolean()
        )
    }
}
