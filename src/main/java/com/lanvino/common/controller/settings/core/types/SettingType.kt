package com.lanvino.common.controller.settings.core.types

import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * The type of a setting's value. Values are stored as JSON text; [id] names the type in storage
 * and in settings exchanged with other apps. Two instances of the same type are equal.
 */
sealed class SettingType(val id: kotlin.String) {
    class Boolean : SettingType("BOOL")
    class Integer : SettingType("INT")
    class Long : SettingType("LONG")
    class Float : SettingType("FLOAT")
    class String : SettingType("STR")
    class EncryptedString : SettingType("ESTR")
    class Enum : SettingType("ENUM")
    class List : SettingType("LIST")
    class Map : SettingType("MAP")
    class Object : SettingType("OBJ")

    /** An empty value of this type, to be filled by [AbstractSettingValue.deserialize]. */
    fun getInstance(): AbstractSettingValue = object : AbstractSettingValue(this) {}

    /** Whether a JSON value has the shape this type stores. */
    fun accepts(json: JsonElement): kotlin.Boolean = when (this) {
        is Boolean -> json.isJsonPrimitive && json.asJsonPrimitive.isBoolean
        is Integer, is Long, is Float -> json.isJsonPrimitive && json.asJsonPrimitive.isNumber
        is String, is EncryptedString, is Enum -> json.isJsonNull || (json.isJsonPrimitive && json.asJsonPrimitive.isString)
        is List -> json.isJsonNull || json.isJsonArray
        is Map -> json.isJsonNull || json.isJsonObject
        is Object -> true
    }

    override fun equals(other: Any?) = other != null && other.javaClass == javaClass

    override fun hashCode() = id.hashCode()

    override fun toString(): kotlin.String = javaClass.simpleName

    companion object {
        @JvmField val BOOL: SettingType = Boolean()
        @JvmField val INT: SettingType = Integer()
        @JvmField val LONG: SettingType = Long()
        @JvmField val FLOAT: SettingType = Float()
        @JvmField val STR: SettingType = String()
        @JvmField val ESTR: SettingType = EncryptedString()
        @JvmField val ENUM: SettingType = Enum()
        @JvmField val LIST: SettingType = List()
        @JvmField val MAP: SettingType = Map()
        @JvmField val OBJ: SettingType = Object()

        private val all by lazy { listOf(BOOL, INT, LONG, FLOAT, STR, ESTR, ENUM, LIST, MAP, OBJ) }

        /** @throws IllegalArgumentException for an unknown id */
        @JvmStatic
        fun getType(id: kotlin.String): SettingType =
            all.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unknown setting type: $id")

        internal fun parse(json: kotlin.String): JsonElement = JsonParser.parseString(json)
    }
}
