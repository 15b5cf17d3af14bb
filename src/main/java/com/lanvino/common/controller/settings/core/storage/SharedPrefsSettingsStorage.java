package com.lanvino.common.controller.settings.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvino.common.controller.settings.core.SettingData;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Keeps setting values in one SharedPreferences file. Key: "v" + SEP + owner + SEP + setting;
 * value: a JSON object with the id, owner type, type id, origin and the value's JSON text.
 */
public class SharedPrefsSettingsStorage implements ISettingsStorage {
    private static final String TAG = "SharedPrefsSettingsStorage";
    private static final String FILE_NAME = "lanvino_settings";
    private static final String SEP = "\u0001";
    private static final String KEY_PREFIX = "v" + SEP;
    private static final String KEY_OWNER = "currentOwner";
    private static final String KEY_NEXT_ID = "nextId";

    private final SharedPreferences mPrefs;

    public SharedPrefsSettingsStorage(@NonNull Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static String key(String owner, String settingStr) {
        return KEY_PREFIX + owner + SEP + settingStr;
    }

    @NonNull
    @Override
    public synchronized List<SettingData> getAll() {
        List<SettingData> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(KEY_PREFIX) || !(entry.getValue() instanceof String)) {
                continue;
            }
            String[] parts = entry.getKey().split(SEP, -1);
            if (parts.length != 3) {
                continue;
            }
            SettingData data = decode(parts[1], parts[2], (String) entry.getValue());
            if (data != null) {
                list.add(data);
            }
        }
        return list;
    }

    @Nullable
    @Override
    public synchronized SettingData get(@NonNull String owner, @NonNull String settingStr) {
        String stored = mPrefs.getString(key(owner, settingStr), null);
        return stored == null ? null : decode(owner, settingStr, stored);
    }

    @Override
    public synchronized void putAll(@NonNull Collection<SettingData> data) {
        SharedPreferences.Editor editor = mPrefs.edit();
        long nextId = mPrefs.getLong(KEY_NEXT_ID, 1);
        for (SettingData d : data) {
            SettingData old = get(d.getOwner(), d.getSettingStr());
            JsonObject o = new JsonObject();
            o.addProperty("id", old != null ? old.getId() : nextId++);
            o.addProperty("ownerType", d.getOwnerTypeStr());
            o.addProperty("type", d.getDataTypeId());
            o.addProperty("origin", d.getOriginStr());
            o.addProperty("data", d.getData());
            editor.putString(key(d.getOwner(), d.getSettingStr()), o.toString());
        }
        editor.putLong(KEY_NEXT_ID, nextId);
        editor.apply();
    }

    @Nullable
    @Override
    public synchronized String getCurrentOwner() {
        return mPrefs.getString(KEY_OWNER, null);
    }

    @Override
    public synchronized void setCurrentOwner(@NonNull String owner) {
        mPrefs.edit().putString(KEY_OWNER, owner).apply();
    }

    @Nullable
    private static SettingData decode(String owner, String settingStr, String stored) {
        try {
            JsonObject o = JsonParser.parseString(stored).getAsJsonObject();
            return new SettingData(o.get("id").getAsLong(), owner, o.get("ownerType").getAsString(), settingStr,
                    o.get("type").getAsString(), o.get("data").getAsString(), o.get("origin").getAsString());
        } catch (RuntimeException e) {
            Log.w(TAG, "decode - unreadable value of " + settingStr + ": " + e);
            return null;
        }
    }
}
