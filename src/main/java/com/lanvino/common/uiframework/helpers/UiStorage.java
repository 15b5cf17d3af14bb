package com.lanvino.common.uiframework.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps UI state in memory across activity and screen re-creation, for values that do not fit in
 * a Bundle.
 */
public class UiStorage {

    private final Map<String, Object> mValues = new HashMap<>();

    public synchronized void save(@NonNull String key, @Nullable Object value) {
        mValues.put(key, value);
    }

    @Nullable
    public synchronized Object restore(@NonNull String key) {
        return mValues.get(key);
    }

    public synchronized void clear(@NonNull String key) {
        mValues.remove(key);
    }
}
