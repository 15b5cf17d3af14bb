/*
 * Holds a new account's starting values as JSON per EAccountSetting, layered over an optional base
 * template. The constructor copies the base's name, icon URL and both types once, so later changes
 * to those fields on the base do not reach this template. Setting values are instead looked up
 * through the base chain on every read. JsonSettingsReader builds the typed reads on top of
 * getJson.
 */
package com.lanvino.common.controller.settings.branding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.JsonSettingsReader;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.utils.SettingsJsonEncoder;

import java.util.EnumMap;
import java.util.Map;

/**
 * The starting values of a new account. A value not set here reads from the template this one was
 * made from, then from the EAccountSetting defaults.
 */
public class AccountTemplate extends JsonSettingsReader<EAccountSetting> {
    private final String mId;
    @Nullable
    private final AccountTemplate mBase;
    /**
     * Only the values set on this template itself; the EnumMap holds one entry per setting, so
     * setting a value again replaces the earlier one.
     */
    private final Map<EAccountSetting, JsonElement> mValues = new EnumMap<>(EAccountSetting.class);
    private String mName;
    private String mIconUrl = "";
    private EAccountType mAccountType;
    private EAccTemplateType mTemplateType = EAccTemplateType.Branded;

    public AccountTemplate(@NonNull String id) {
        this(id, null);
    }

    /** A template with its own id, taking name, icon, types and values from base. */
    public AccountTemplate(@NonNull String id, @Nullable AccountTemplate base) {
        mId = id;
        mBase = base;
        // Without a base, the id also serves as the display name, e.g. new AccountTemplate("x") is
        // named "x".
        mName = base != null ? base.mName : id;
        if (base != null) {
            mIconUrl = base.mIconUrl;
            mAccountType = base.mAccountType;
            mTemplateType = base.mTemplateType;
        }
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    public void setName(@NonNull String name) {
        mName = name;
    }

    @NonNull
    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(@Nullable String iconUrl) {
        // Null is kept as "" so that getIconUrl can stay non-null.
        mIconUrl = iconUrl == null ? "" : iconUrl;
    }

    public EAccountType getAccountType() {
        return mAccountType;
    }

    public void setAccountType(EAccountType accountType) {
        mAccountType = accountType;
    }

    @NonNull
    public EAccTemplateType getTemplateType() {
        return mTemplateType;
    }

    public void setTemplateType(@NonNull EAccTemplateType templateType) {
        mTemplateType = templateType;
    }

    public synchronized void set(@NonNull EAccountSetting setting, @Nullable Object value) {
        // Values are stored as JSON so that every typed getter goes through the same conversions
        // in JsonSettingsReader.
        mValues.put(setting, SettingsJsonEncoder.toJson(value));
    }

    /** Whether this template or the one it was made from sets the value. */
    public synchronized boolean has(@NonNull EAccountSetting setting) {
        // Recurses through the whole base chain, so a value set on any ancestor counts.
        return mValues.containsKey(setting) || (mBase != null && mBase.has(setting));
    }

    /** The value as JSON (see getBool, getStr ... for typed reads). */
    @NonNull
    public synchronized JsonElement get(@NonNull EAccountSetting setting) {
        return getJson(setting);
    }

    @NonNull
    @Override
    protected synchronized JsonElement getJson(EAccountSetting setting) {
        // Lookup order is this template, then the base (recursively), then the loaded defaults.
        // For example, a setting unset here but set on the base returns the base's value.
        JsonElement value = mValues.get(setting);
        if (value != null) {
            return value;
        }
        if (mBase != null) {
            return mBase.getJson(setting);
        }
        // Defaults may not be loaded yet, and then the read gives JsonNull, which the typed
        // getters turn into false, 0, "" or null.
        SettingDefaults defaults = SettingDefaults.getLoaded();
        return defaults == null ? JsonNull.INSTANCE : defaults.getAccountJson(setting);
    }

    @NonNull
    @Override
    public String toString() {
        return "AccountTemplate{" + mId + ", " + mAccountType + ", " + mTemplateType + "}";
    }
}
