package com.lanvino.common.controller.accounts.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.JsonSettingsReader;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.upgrade.SettingsUpgradeHelper;
import com.lanvino.common.controller.settings.core.utils.SettingsJsonEncoder;
import com.lanvino.common.controller.settings.core.utils.SettingsStringEncoder;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The settings of one account (EAccountSetting values) with what identifies it. A value the
 * account lacks reads as the account default of settings_defaults.json.
 * <p>
 * Stored in the account's AccountN setting as a JSON object: the EAccountSetting names with their
 * values (secret strings encrypted), and the keys TemplateId, AccountType and Identifier.
 */
public class AccountData extends JsonSettingsReader<EAccountSetting> {
    static final String ACCOUNT_TYPE_KEY = "AccountType";
    static final String IDENTIFIER_KEY = "Identifier";

    /** Told of values written straight through set(), so they are stored. */
    interface IStore {
        void onValuesSet(@NonNull AccountData data);
    }

    private final int mId;
    @NonNull
    private final EAccountType mType;
    @NonNull
    private final String mIdentifier;
    @NonNull
    private final String mTemplateId;
    private final boolean mTemporary;
    private final Map<EAccountSetting, JsonElement> mValues = new EnumMap<>(EAccountSetting.class);
    @Nullable
    private volatile IStore mStore;

    AccountData(int id, @NonNull EAccountType type, @NonNull String identifier, @NonNull String templateId, boolean temporary) {
        mId = id;
        mType = type;
        mIdentifier = identifier;
        mTemplateId = templateId;
        mTemporary = temporary;
    }

    public int getId() {
        return mId;
    }

    @NonNull
    public EAccountType getType() {
        return mType;
    }

    /** Unique among the accounts and kept across restarts. */
    @NonNull
    public String getIdentifier() {
        return mIdentifier;
    }

    @NonNull
    public String getTemplateId() {
        return mTemplateId;
    }

    /** A temporary account lives only until the process ends; it is never stored. */
    public boolean isTemporary() {
        return mTemporary;
    }

    void setStore(@Nullable IStore store) {
        mStore = store;
    }

    @NonNull
    @Override
    protected synchronized JsonElement getJson(EAccountSetting setting) {
        JsonElement value = mValues.get(setting);
        if (value != null) {
            return value;
        }
        SettingDefaults defaults = SettingDefaults.getLoaded();
        return defaults == null ? JsonNull.INSTANCE : defaults.getAccountJson(setting);
    }

    /** The value as a plain object: a String, Boolean, Number, List or Map; null when unset. */
    @Nullable
    public Object getSettingValue(@NonNull EAccountSetting setting) {
        JsonElement json = getJson(setting);
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            return p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
        }
        return SettingsJsonEncoder.GSON.fromJson(json, Object.class);
    }

    /** Writes one value at once and stores it, without telling the accounts' observers. */
    public void set(@NonNull EAccountSetting setting, @Nullable Object value) {
        synchronized (this) {
            mValues.put(setting, SettingsJsonEncoder.toJson(value));
        }
        IStore store = mStore;
        if (store != null) {
            store.onValuesSet(this);
        }
    }

    /** Collects changes that IAccounts.updateAccount applies together, telling the observers. */
    @NonNull
    public Transaction getTransaction() {
        return new Transaction();
    }

    /** Only the account's own setting Disable3gCallAcc; the global Allow3gCall is read apart. */
    public boolean isMobileDataAllowed(@NonNull ISettingsReader<ESetting> settings) {
        return !getBool(EAccountSetting.Disable3gCallAcc);
    }

    /** Writes every value this account holds into the template, and returns the template. */
    @NonNull
    public synchronized AccountTemplate copyValuesToTemplate(@NonNull AccountTemplate template) {
        for (Map.Entry<EAccountSetting, JsonElement> e : mValues.entrySet()) {
            template.set(e.getKey(), e.getValue());
        }
        return template;
    }

    /** Takes every value of the template (its own, its base's and the defaults it reads). */
    synchronized void copyValuesFromTemplate(@NonNull AccountTemplate template) {
        for (EAccountSetting setting : EAccountSetting.values()) {
            if (template.has(setting)) {
                mValues.put(setting, template.get(setting));
            }
        }
    }

    /** Applies the transaction's values; returns the settings whose value changed. */
    synchronized Set<EAccountSetting> apply(@NonNull Transaction transaction) {
        Set<EAccountSetting> changed = EnumSet.noneOf(EAccountSetting.class);
        for (Map.Entry<EAccountSetting, JsonElement> e : transaction.mUpdates.entrySet()) {
            if (!getJson(e.getKey()).equals(e.getValue())) {
                changed.add(e.getKey());
            }
            mValues.put(e.getKey(), e.getValue());
        }
        return changed;
    }

    @NonNull
    synchronized JsonObject toStored() {
        JsonObject stored = new JsonObject();
        stored.addProperty(SettingsUpgradeHelper.ACCOUNT_TEMPLATE_ID_KEY, mTemplateId);
        stored.addProperty(ACCOUNT_TYPE_KEY, mType.name());
        stored.addProperty(IDENTIFIER_KEY, mIdentifier);
        for (Map.Entry<EAccountSetting, JsonElement> e : mValues.entrySet()) {
            JsonElement value = e.getValue();
            if (isSecret(e.getKey()) && value.isJsonPrimitive()) {
                String encrypted = SettingsStringEncoder.encrypt(value.getAsString());
                value = encrypted == null ? JsonNull.INSTANCE : new JsonPrimitive(encrypted);
            }
            stored.add(e.getKey().name(), value);
        }
        return stored;
    }

    /** Null when the object names no account type of this build. */
    @Nullable
    static AccountData fromStored(int id, @NonNull JsonObject stored) {
        EAccountType type = null;
        for (EAccountType t : EAccountType.values()) {
            if (t.name().equals(string(stored, ACCOUNT_TYPE_KEY))) {
                type = t;
            }
        }
        if (type == null) {
            return null;
        }
        String identifier = string(stored, IDENTIFIER_KEY);
        AccountData data = new AccountData(id, type, identifier.isEmpty() ? type.name() + "-" + id : identifier,
                string(stored, SettingsUpgradeHelper.ACCOUNT_TEMPLATE_ID_KEY), false);
        for (EAccountSetting setting : EAccountSetting.values()) {
            JsonElement value = stored.get(setting.name());
            if (value == null) {
                continue;
            }
            if (isSecret(setting) && value.isJsonPrimitive()) {
                // Values completed from a template were stored as plain text.
                String plain = SettingsStringEncoder.decrypt(value.getAsString());
                if (plain != null) {
                    value = new JsonPrimitive(plain);
                }
            }
            data.mValues.put(setting, value);
        }
        return data;
    }

    private static boolean isSecret(EAccountSetting setting) {
        return setting.getType().equals(SettingType.ESTR);
    }

    @NonNull
    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    @NonNull
    @Override
    public String toString() {
        return "AccountData{" + mId + ", " + mType + ", " + mIdentifier + "}";
    }

    /** Values to change together; nothing changes until IAccounts.updateAccount. */
    public static class Transaction {
        private final Map<EAccountSetting, JsonElement> mUpdates = new EnumMap<>(EAccountSetting.class);

        public void set(@NonNull EAccountSetting setting, @Nullable Object value) {
            mUpdates.put(setting, SettingsJsonEncoder.toJson(value));
        }

        @NonNull
        Set<EAccountSetting> getSettings() {
            return mUpdates.isEmpty() ? EnumSet.noneOf(EAccountSetting.class) : EnumSet.copyOf(mUpdates.keySet());
        }
    }
}
