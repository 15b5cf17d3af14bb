package com.lanvino.common.controller.analytics.generic.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/** The analytics record of one call: named values, kept as text in the order they were set. */
public class AnalyticsDO {

    private final Map<String, String> mValues = new LinkedHashMap<>();

    public void setValue(@NonNull String key, @Nullable Object value) {
        mValues.put(key, value == null ? "" : String.valueOf(value));
    }

    /** The value, or "" when it was never set. */
    @NonNull
    public String getValue(@NonNull String key) {
        String value = mValues.get(key);
        return value == null ? "" : value;
    }

    @NonNull
    public Map<String, String> getValues() {
        return mValues;
    }
}
