/*
 * Turns values into Gson JSON trees for storage, takes shortcuts for values already in JSON form,
 * and parses or unquotes stored JSON text.
 */
package com.lanvino.common.controller.settings.core.utils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

/** Converts setting values to and from their stored JSON form. */
public final class SettingsJsonEncoder {
    /**
     * serializeNulls keeps null fields as JSON null instead of dropping them. Complex map key
     * serialization writes a map with non-primitive keys as an array of key/value pairs.
     */
    public static final Gson GSON = new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().create();

    private SettingsJsonEncoder() {
    }

    @NonNull
    public static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        // Checked in order before the general Gson path: a setting value yields the JSON it holds,
        // a JsonElement is returned as the same object, and an enum constant becomes a string of
        // its name.
        if (value instanceof AbstractSettingValue) {
            return ((AbstractSettingValue) value).getJson();
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        if (value instanceof Enum) {
            return new JsonPrimitive(((Enum<?>) value).name());
        }
        return GSON.toJsonTree(value);
    }

    @NonNull
    public static JsonElement parse(String json) {
        // Null text gives JsonNull, and text that is not JSON makes the parser throw.
        return json == null ? JsonNull.INSTANCE : JsonParser.parseString(json);
    }

    /** The text of a JSON string value ("\"a\"" gives "a"); other JSON comes back unchanged. */
    @NonNull
    public static String unquote(@NonNull String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                return e.getAsString();
            }
        } catch (RuntimeException ignored) {
            // not JSON: shown as it is
        }
        return json;
    }
}
