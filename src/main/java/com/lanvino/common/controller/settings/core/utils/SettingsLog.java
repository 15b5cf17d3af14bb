package com.lanvino.common.controller.settings.core.utils;

import androidx.annotation.NonNull;

/** Text used when settings are logged or shown. */
public final class SettingsLog {
    private SettingsLog() {
    }

    /** The default owner "" shows as "<default>". */
    @NonNull
    public static String getOwnerDisplayStr(@NonNull String owner) {
        return owner.isEmpty() ? "<default>" : owner;
    }
}
