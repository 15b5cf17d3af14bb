/*
 * Carries the display values for one account row: name, optional info and error text, drawable
 * resource ids for three icons, and primary and switch flags. Identity for equals and hashCode
 * rests only on id, so two instances with the same id match even when every other field differs,
 * and an updated copy of a row still equals the old one.
 */
package com.lanvino.common.uireusable.datatypes;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Contains account data for items and leftIcon manager in the listView.
 */
public class AccountListItemData
{
    public int id;
    @NonNull   public String name;
    @Nullable  public String info;
    @Nullable  public String error;
    @DrawableRes public int mainIcon;
    @DrawableRes public int gcmIcon;
    @DrawableRes public int syncIcon;
    public boolean isPrimary;
    public boolean isSwitchable;
    public boolean isSwitchedOn;

    public AccountListItemData(int id, @NonNull String name,
        @Nullable String info, @Nullable String error, boolean isPrimary, boolean isSwitchable, boolean isSwitchedOn,
        @DrawableRes int mainIcon, @DrawableRes int gcmIcon, @DrawableRes int syncIcon)
    {
        this.id = id;
        this.name = name;
        this.info = info;
        this.error = error;
        this.isPrimary = isPrimary;
        this.isSwitchable = isSwitchable;
        this.isSwitchedOn = isSwitchedOn;
        this.mainIcon = mainIcon;
        this.gcmIcon = gcmIcon;
        this.syncIcon = syncIcon;
    }

    /**
     * Compares by id alone and requires the exact same runtime class, so a subclass instance never
     * equals a base-class instance.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountListItemData data = (AccountListItemData)o;

        if (id != data.id) return false;

        return true;
    }

    /**
     * Derived from id only, which keeps it consistent with equals; for id 3 the result is 31 * 3 =
     * 93.
     */
    @Override
    public int hashCode()
    {
        int result = id;
        result = 31 * result;
        return result;
    }
}
