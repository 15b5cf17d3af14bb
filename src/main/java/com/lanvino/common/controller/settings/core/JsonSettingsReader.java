/*
 * Turns the JSON value a subclass supplies through getJson into the Java types of ISettingsReader.
 * Each typed getter fetches the JSON once and maps JsonNull to an empty or zero result. Conversion
 * failures are caught, logged and answered with that same result. Lists and maps are decoded with
 * the shared Gson instance and stripped of null entries, so callers never have to check for null.
 */
package com.lanvino.common.controller.settings.core;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.utils.SettingsJsonEncoder;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed reads over values kept as JSON. Subclasses say where a setting's JSON value comes from.
 * A value of the wrong shape reads as the type's zero value and is logged.
 */
public abstract class JsonSettingsReader<T> implements ISettingsReader<T> {
    private static final String TAG = "JsonSettingsReader";

    /** The value, or JsonNull; never null. */
    @NonNull
    protected abstract JsonElement getJson(T setting);

    @Override
    public boolean getBool(T setting) {
        JsonElement json = getJson(setting);
        try {
            // JsonNull short-circuits to false; a value Gson cannot read as a boolean throws and
            // is caught below.
            return !json.isJsonNull() && json.getAsBoolean();
        } catch (RuntimeException e) {
            Log.w(TAG, "getBool - " + setting + " is " + json);
            return false;
        }
    }

    @Override
    public String getStr(T setting) {
        JsonElement json = getJson(setting);
        if (json.isJsonNull()) {
            return "";
        }
        // Numbers and booleans come back as their text (5 gives "5"); arrays and objects come back
        // as JSON text, e.g. [1,2] gives "[1,2]".
        return json.isJsonPrimitive() ? json.getAsString() : json.toString();
    }

    @Override
    public int getInt(T setting) {
        JsonElement json = getJson(setting);
        try {
            // A numeric primitive is narrowed by Gson (1.5 gives 1), while text such as "abc"
            // throws and reads as 0.
            return json.isJsonNull() ? 0 : json.getAsInt();
        } catch (RuntimeException e) {
            Log.w(TAG, "getInt - " + setting + " is " + json);
            return 0;
        }
    }

    @Override
    public long getLong(T setting) {
        JsonElement json = getJson(setting);
        try {
            return json.isJsonNull() ? 0 : json.getAsLong();
        } catch (RuntimeException e) {
            Log.w(TAG, "getLong - " + setting + " is " + json);
            return 0;
        }
    }

    @Override
    public float getFloat(T setting) {
        JsonElement json = getJson(setting);
        try {
            return json.isJsonNull() ? 0 : json.getAsFloat();
        } catch (RuntimeException e) {
            Log.w(TAG, "getFloat - " + setting + " is " + json);
            return 0;
        }
    }

    @Override
    public <E> List<E> getList(T setting, Class<E> elementClass) {
        JsonElement json = getJson(setting);
        List<E> list = null;
        if (json.isJsonArray()) {
            try {
                // The parameterized ArrayList type makes Gson decode each element as elementClass
                // rather than as a generic map or number.
                list = SettingsJsonEncoder.GSON.fromJson(json, TypeToken.getParameterized(ArrayList.class, elementClass).getType());
            } catch (RuntimeException e) {
                Log.w(TAG, "getList - " + setting + " is " + json + ": " + e);
            }
        }
        // Anything other than a JSON array, or a failed decode, gives a new empty list rather than
        // null.
        if (list == null) {
            return new ArrayList<>();
        }
        // Null items come from JSON nulls or from elements Gson could not map, such as unknown
        // enum names; removing them keeps callers free of null checks.
        list.removeIf(item -> item == null);
        return list;
    }

    @Override
    public <K, V> Map<K, V> getMap(T setting, Class<K> keyClass, Class<V> valueClass) {
        JsonElement json = getJson(setting);
        Map<K, V> map = null;
        if (json.isJsonObject()) {
            try {
                // A LinkedHashMap keeps the keys in their JSON order.
                map = SettingsJsonEncoder.GSON.fromJson(json, TypeToken.getParameterized(LinkedHashMap.class, keyClass, valueClass).getType());
            } catch (RuntimeException e) {
                Log.w(TAG, "getMap - " + setting + " is " + json + ": " + e);
            }
        }
        // A non-object value, or a failed decode, gives a new empty map.
        if (map == null) {
            return new LinkedHashMap<>();
        }
        // Entries whose key or value names no enum constant of this build come back as null.
        map.remove(null);
        map.values().removeIf(v -> v == null);
        return map;
    }

    @Override
    public <E extends Enum<E>> E getEnum(T setting, Class<E> enumClass) {
        // Matches the exact, case-sensitive constant name taken from getStr; "" or an unknown name
        // returns null rather than any default constant.
        String name = getStr(setting);
        for (E e : enumClass.getEnumConstants()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public <O> O getObject(T setting, Class<O> objectClass) {
        JsonElement json = getJson(setting);
        // JsonNull returns null without calling Gson; a decode failure also returns null after
        // logging.
        if (json.isJsonNull()) {
            return null;
        }
        try {
            return SettingsJsonEncoder.GSON.fromJson(json, objectClass);
        } catch (RuntimeException e) {
            Log.w(TAG, "getObject - " + setting + " is " + json + ": " + e);
            return null;
        }
    }
}
