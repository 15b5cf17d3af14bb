/*
 * Holds the defaults of all settings as one shared instance. get(Context) parses the asset once,
 * and the constructor splits the root into the settings object, the account settings object and
 * the template array. Each getter looks a name up and returns JsonNull for a missing entry, so
 * callers never receive null. A read or parse failure yields an empty root, so every lookup then
 * gives JsonNull and every ESetting is reported as lacking a default.
 */
package com.lanvino.common.controller.settings.core.defaults;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.JsonSettingsReader;
import com.lanvino.common.util.CrashInDebug;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The default value of every setting, read once from assets/settings_defaults.json (which ships
 * with the application): "settings" holds the ESetting defaults, "accountSettings" the
 * EAccountSetting defaults and "accountTemplates" the built-in account templates.
 */
public class SettingDefaults extends JsonSettingsReader<ESetting> {
    private static final String TAG = "SettingDefaults";
    public static final String FILE_NAME = "settings_defaults.json";

    private static volatile SettingDefaults sInstance;

    private final JsonObject mSettings;
    private final JsonObject mAccountSettings;
    private final JsonArray mAccountTemplates;

    /**
     * A section that is absent or of the wrong JSON kind becomes empty rather than failing, so a
     * broken file still gives a usable object.
     */
    private SettingDefaults(@NonNull JsonObject root) {
        mSettings = objectOrEmpty(root.get("settings"));
        mAccountSettings = objectOrEmpty(root.get("accountSettings"));
        JsonElement templates = root.get("accountTemplates");
        mAccountTemplates = templates != null && templates.isJsonArray() ? templates.getAsJsonArray() : new JsonArray();
        // Each ESetting without a key in "settings" is reported through CrashInDebug. The check
        // runs once, when the instance is built.
        for (ESetting setting : ESetting.values()) {
            if (!mSettings.has(setting.name())) {
                CrashInDebug.with(TAG, "No default for " + setting);
            }
        }
    }

    private static JsonObject objectOrEmpty(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    @NonNull
    public static SettingDefaults get(@NonNull Context context) {
        // Copying the volatile field into a local lets the usual, already-loaded path read it once
        // and take no lock.
        SettingDefaults instance = sInstance;
        if (instance == null) {
            synchronized (SettingDefaults.class) {
                // Checked again under the lock because another thread may have built the instance
                // between the first check and entering the block.
                instance = sInstance;
                if (instance == null) {
                    instance = new SettingDefaults(load(context.getApplicationContext()));
                    sInstance = instance;
                }
            }
        }
        return instance;
    }

    /** The defaults once get(Context) has loaded them, else null. */
    public static SettingDefaults getLoaded() {
        return sInstance;
    }

    private static JsonObject load(Context context) {
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
            return new JsonObject();
        }
    }

    @NonNull
    @Override
    public JsonElement getJson(ESetting setting) {
        JsonElement e = mSettings.get(setting.name());
        return e == null ? JsonNull.INSTANCE : e;
    }

    @NonNull
    public JsonElement getAccountJson(EAccountSetting setting) {
        JsonElement e = mAccountSettings.get(setting.name());
        return e == null ? JsonNull.INSTANCE : e;
    }

    @NonNull
    public JsonArray getAccountTemplatesJson() {
        // A deep copy, so a caller that edits the array cannot change the templates shared by
        // every user of the instance.
        return mAccountTemplates.deepCopy();
    }
}
