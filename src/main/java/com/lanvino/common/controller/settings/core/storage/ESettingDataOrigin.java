package com.lanvino.common.controller.settings.core.storage;

/** Who wrote a stored setting value. */
public enum ESettingDataOrigin {
    /** Written by the user or by the application's own code. */
    User,
    /** Corrected by a check of the application (e.g. a feature found unusable on this device). */
    Validator
}
