package com.lanvino.common.controller.settings;

/**
 * Read and write access to a set of settings. A value is a Boolean, a Number, a String, an enum
 * constant, a List, a Map or a plain object, as the setting's type says.
 */
public interface ISettings<T> extends ISettingsReader<T> {
    void set(T setting, Object value);
}
