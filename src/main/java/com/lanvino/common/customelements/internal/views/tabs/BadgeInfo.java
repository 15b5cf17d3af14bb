package com.lanvino.common.customelements.internal.views.tabs;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

/**
 * A badge on a tab or a row: a short text and/or an icon.
 */
public class BadgeInfo {

    @Nullable
    @DrawableRes
    public final Integer icon;
    @Nullable
    public final String text;

    public BadgeInfo(@Nullable String text) {
        this(null, text);
    }

    public BadgeInfo(@Nullable @DrawableRes Integer icon, @Nullable String text) {
        this.icon = icon;
        this.text = text;
    }
}
