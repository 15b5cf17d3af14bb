package com.lanvino.common.controller.settings.core.types

import com.google.gson.JsonElement
import com.google.gson.JsonNull

/**
 * A setting value in its stored form (JSON), checked against its [type]. Settings.set accepts it
 * as a value and stores the JSON as it is.
 */
abstract class AbstractSettingValue(val type: SettingType) {
    var json: JsonElement = JsonNull.INSTANCE
        private set

    /**
     * Reads a value in its stored form.
     * @throws IllegalArgumentException when the text is not JSON of this type
     */
    fun deserialize(serialized: String?) {
        val parsed = SettingType.parse(serialized ?: "null")
        require(type.accepts(parsed)) { "Not a $type value: $serialized" }
        json = parsed
    }

    fun serialize(): String = json.toString()

    override fun toString() = serialize()
}
