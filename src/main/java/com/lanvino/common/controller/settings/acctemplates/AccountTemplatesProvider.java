/*
 * Keeps an ordered list of account templates, loaded at construction from the defaults JSON and
 * extended or replaced by addAccountTemplate. Lookups filter that list by template type and
 * account type. Every read and write of the list holds the instance lock, so lookups on other
 * threads never see it half changed. getGenericTemplate throws when no matching Generic template
 * exists, while getProvisionedTemplate returns null when no Branded one matches.
 */
package com.lanvino.common.controller.settings.acctemplates;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The account templates: the built-in ones from the defaults file ("accountTemplates") and those
 * added while the application runs.
 */
public class AccountTemplatesProvider {
    private static final String TAG = "AccountTemplatesProvider";

    /**
     * Insertion order is kept, and it is the order lookups search in and getAccountTemplates
     * returns.
     */
    private final List<AccountTemplate> mTemplates = new ArrayList<>();
    @Nullable
    private IAccountTemplatesObserver mObserver;

    public AccountTemplatesProvider(@NonNull SettingDefaults defaults) {
        // A template whose JSON lacks a required field, or holds an unknown enum name or a
        // settings key that is not an EAccountSetting, throws inside fromJson. It is logged and
        // skipped, so the other templates still load.
        for (JsonElement element : defaults.getAccountTemplatesJson()) {
            try {
                mTemplates.add(fromJson(element.getAsJsonObject()));
            } catch (RuntimeException e) {
                Log.w(TAG, "AccountTemplatesProvider - bad template " + element + ": " + e);
            }
        }
    }

    /**
     * id, name, accountType and templateType are required, while iconUrl and settings are
     * optional. Each settings key must be an exact EAccountSetting name, as in {"Enabled": true},
     * and its value is passed to AccountTemplate.set as the raw JsonElement.
     */
    private static AccountTemplate fromJson(JsonObject o) {
        AccountTemplate t = new AccountTemplate(o.get("id").getAsString());
        t.setName(o.get("name").getAsString());
        t.setAccountType(EAccountType.valueOf(o.get("accountType").getAsString()));
        t.setTemplateType(EAccTemplateType.valueOf(o.get("templateType").getAsString()));
        if (o.has("iconUrl")) {
            t.setIconUrl(o.get("iconUrl").getAsString());
        }
        if (o.has("settings")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("settings").entrySet()) {
                t.set(EAccountSetting.valueOf(e.getKey()), e.getValue());
            }
        }
        return t;
    }

    /** The templates of the given types in the order they were added; all of them when none is given. */
    @NonNull
    public synchronized List<AccountTemplate> getAccountTemplates(EAccTemplateType... types) {
        // An empty varargs array means no filter: getAccountTemplates() returns every template,
        // while getAccountTemplates(Branded) returns only the Branded ones.
        List<EAccTemplateType> wanted = Arrays.asList(types);
        // A fresh list, so callers may add or remove entries without touching mTemplates, though
        // the template objects themselves are shared.
        List<AccountTemplate> result = new ArrayList<>();
        for (AccountTemplate t : mTemplates) {
            if (wanted.isEmpty() || wanted.contains(t.getTemplateType())) {
                result.add(t);
            }
        }
        return result;
    }

    /** The built-in template of that account type. */
    @NonNull
    public synchronized AccountTemplate getGenericTemplate(@NonNull EAccountType type) {
        // If several Generic templates share an account type, the first one in list order wins.
        for (AccountTemplate t : mTemplates) {
            if (t.getTemplateType() == EAccTemplateType.Generic && t.getAccountType() == type) {
                return t;
            }
        }
        throw new IllegalStateException("No generic template for " + type);
    }

    /** The first template of that account type that the branding supplies, or null. */
    @Nullable
    public synchronized AccountTemplate getProvisionedTemplate(@NonNull EAccountType type) {
        for (AccountTemplate t : mTemplates) {
            if (t.getTemplateType() == EAccTemplateType.Branded && t.getAccountType() == type) {
                return t;
            }
        }
        return null;
    }

    /** Adds the template, replacing one with the same id. */
    public void addAccountTemplate(@NonNull AccountTemplate template) {
        IAccountTemplatesObserver observer;
        synchronized (this) {
            // Only the first entry with the same id is removed. The new template is then appended,
            // so a replaced template moves to the end of the order that getAccountTemplates
            // reports.
            for (int i = 0; i < mTemplates.size(); i++) {
                if (mTemplates.get(i).getId().equals(template.getId())) {
                    mTemplates.remove(i);
                    break;
                }
            }
            mTemplates.add(template);
            // Read under the lock so the callback below uses the observer that was set when the
            // change happened, even if setAccountTemplatesObserver runs right after.
            observer = mObserver;
        }
        // Called after the lock is released, so the observer's work does not hold up other threads
        // using the provider.
        if (observer != null) {
            observer.onAccTemplatesListChanged();
        }
    }

    /** The one observer told of template list changes; null removes it. */
    public synchronized void setAccountTemplatesObserver(@Nullable IAccountTemplatesObserver observer) {
        mObserver = observer;
    }
}
