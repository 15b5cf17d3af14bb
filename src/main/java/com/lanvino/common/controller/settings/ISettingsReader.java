package com.lanvino.common.controller.settings;

import java.util.List;
import java.util.Map;

/**
 * Typed read access to a set of settings keyed by an enum (ESetting for the application,
 * EAccountSetting for one account). A value that was never set reads as its default.
 */
public interface ISettingsReader<T> {
    boolean getBool(T setting);

    /** Never null: an unset or null string reads as "". */
    String getStr(T setting);

    int getInt(T setting);

    long getLong(T setting);

    float getFloat(T setting);

    /** A new, modifiable list on every call. */
    <E> List<E> getList(T setting, Class<E> elementClass);

    /** A new, modifiable map on every call. */
    <K, V> Map<K, V> getMap(T setting, Class<K> keyClass, Class<V> valueClass);

    /** Null when the stored name is empty or names no constant of enumClass. */
    <E extends Enum<E>> E getEnum(T setting, Class<E> enumClass);

    /** Null when nothing is stored. */
    <O> O getObject(T setting, Class<O> objectClass);
}
