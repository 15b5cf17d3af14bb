package com.lanvino.common.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * Texts with the branding applied: BRAND_TOKEN in a text becomes the application's name (its
 * label), so one text serves every branded build.
 */
public final class LocalString {
    public static final String BRAND_TOKEN = "%BRAND%";

    private LocalString() {
    }

    /** Null reads as "". */
    @NonNull
    public static String getBrandedString(@Nullable Context context, @Nullable String text) {
        if (text == null) {
            return "";
        }
        if (context == null || !text.contains(BRAND_TOKEN)) {
            return text;
        }
        return text.replace(BRAND_TOKEN, getBrandName(context));
    }

    /** The string resource with the branding applied. */
    @NonNull
    public static String getExtStr(@NonNull Context context, @StringRes int resId) {
        return getBrandedString(context, context.getString(resId));
    }

    @NonNull
    private static String getBrandName(@NonNull Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label == null ? "" : label.toString();
    }
}
