package com.lanvino.common.controller.settings.core.upgrade;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.core.utils.SettingsJsonEncoder;
import com.lanvino.common.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Brings stored settings up to what this build expects. */
public final class SettingsUpgradeHelper {
    private static final String TAG = "SettingsUpgradeHelper";
    /** The key of an account's data (AccountN setting) that names the template it was made from. */
    public static final String ACCOUNT_TEMPLATE_ID_KEY = "TemplateId";

    private static final ESetting[] ACCOUNT_SETTINGS = {
            ESetting.Account0, ESetting.Account1, ESetting.Account2, ESetting.Account3, ESetting.Account4,
            ESetting.Account5, ESetting.Account6, ESetting.Account7, ESetting.Account8, ESetting.Account9,
            ESetting.Account10, ESetting.Account11, ESetting.Account12, ESetting.Account13, ESetting.Account14,
            ESetting.Account15, ESetting.Account16, ESetting.Account17, ESetting.Account18, ESetting.Account19,
            ESetting.Account20, ESetting.Account21, ESetting.Account22, ESetting.Account23, ESetting.Account24,
            ESetting.Account25};

    private SettingsUpgradeHelper() {
    }

    /**
     * Completes every stored account (AccountN settings, each a map of EAccountSetting names to
     * values): a value the account lacks is taken from the template it was made from (by
     * ACCOUNT_TEMPLATE_ID_KEY), so imported accounts get the branding's values.
     */
    public static void addMissingAccSettingDefaultValuesFromBranding(@NonNull ISettings<ESetting> settings,
                                                                     @NonNull List<AccountTemplate> templates) {
        for (ESetting accountSetting : ACCOUNT_SETTINGS) {
            Map<String, Object> account = settings.getMap(accountSetting, String.class, Object.class);
            if (account.isEmpty()) {
                continue;
            }
            AccountTemplate template = null;
            Object templateId = account.get(ACCOUNT_TEMPLATE_ID_KEY);
            for (AccountTemplate t : templates) {
                if (t.getId().equals(templateId)) {
                    template = t;
                }
            }
            if (template == null) {
                continue;
            }
            Map<String, Object> completed = new LinkedHashMap<>(account);
            for (EAccountSetting s : EAccountSetting.values()) {
                if (!completed.containsKey(s.name()) && template.has(s)) {
                    completed.put(s.name(), SettingsJsonEncoder.toJson(template.get(s)));
                }
            }
            if (completed.size() != account.size()) {
                Log.d(TAG, "addMissingAccSettingDefaultValuesFromBranding - " + accountSetting + ": "
                        + (completed.size() - account.size()) + " value(s) added from " + template.getId());
                settings.set(accountSetting, completed);
            }
        }
    }
}
