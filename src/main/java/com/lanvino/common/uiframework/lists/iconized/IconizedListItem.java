package com.lanvino.common.uiframework.lists.iconized;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

/**
 * A row of an iconized list: what it stands for (id), its text, its icon, an optional badge and
 * an optional number it acts on.
 */
public class IconizedListItem {

    public final Object id;
    public final String name;
    @DrawableRes
    public final int icon;
    @Nullable
    public final BadgeInfo badge;
    @Nullable
    public final String number;

    public IconizedListItem(Object id, String name, @DrawableRes int icon, @Nullable BadgeInfo badge) {
        this(id, name, icon, badge, null);
    }

    public IconizedListItem(Object id, String name, @DrawableRes int icon, @Nullable BadgeInfo badge, @Nullable String number) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.badge = badge;
        this.number = number;
    }

    /**
     * A badge beside the row's text: an icon (-1 for none) and/or a short text.
     */
    public static class BadgeInfo {
        @DrawableRes
        public final int icon;
        @Nullable
        public final String text;

        public BadgeInfo(@DrawableRes int icon, @Nullable String text) {
            this.icon = icon;
            this.text = text;
        }
    }
}
