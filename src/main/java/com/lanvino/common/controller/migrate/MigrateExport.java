/*
 * Answers migration requests that an importing app sends as Intents, replying through the
 * Messenger each Intent carries. A discover request stores a fresh random key under the caller's
 * session ID and returns it. Every other request must present the same session ID and key, or it
 * is denied. Settings are returned as one entry per requested name, holding its type ID and a Gson
 * JSON value. Contacts are returned as the data of one Parcelable. Every reply carries the session
 * ID, and handleRequest is synchronized around the shared session map.
 */
package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.contacts.local.data.ContactDbMigrationHelper;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The export side of a migration: answers another app's requests (see MigrateImport) through the
 * Messenger that each request carries. A discover request opens a session and hands out its key;
 * every later request must carry the session ID and that key, or it is denied.
 */
public class MigrateExport {

    private static final String TAG = "MigrateExport";
    /**
     * Setting values of any type are turned into JSON strings with this, so each response entry
     * carries its value as text.
     */
    private static final Gson GSON = new Gson();

    @NonNull private final Context mContext;
    /** session ID -> session key */
    private final Map<String, String> mSessions = new HashMap<>();

    public MigrateExport(@NonNull Context context) {
        mContext = context;
    }

    /**
     * This is synchronized because mSessions is a plain HashMap that every request reads and
     * writes.
     */
    public synchronized void handleRequest(@NonNull Settings settings, @NonNull Intent intent, @NonNull IAccounts accounts) {
        String request = intent.getStringExtra(MigrateConst.INTENT_EXTRA_REQUEST);
        Messenger messenger = intent.getParcelableExtra(MigrateConst.INTENT_EXTRA_MESSENGER);
        String sessionId = intent.getStringExtra(MigrateConst.INTENT_EXTRA_SESSION_ID);
        // Without a Messenger there is no one to reply to, so an incomplete request is only logged
        // and gets no answer.
        if (request == null || messenger == null || sessionId == null) {
            Log.e(TAG, "handleRequest - incomplete request: " + intent);
            return;
        }
        Log.d(TAG, "handleRequest - " + request + ", session " + sessionId);

        // Discover needs no key. Repeating it with the same session ID replaces the key, so the
        // earlier key stops working.
        if (MigrateConst.INTENT_EXTRA_REQUEST_DISCOVER.equals(request)) {
            String key = UUID.randomUUID().toString();
            mSessions.put(sessionId, key);
            reply(messenger, MigrateConst.MSG_DISCOVER_RESPONSE, sessionId, new MigrateUtil.DiscoverResponse(key));
            return;
        }

        String key = mSessions.get(sessionId);
        // A missing key extra makes equals false, and an ended or never-opened session gives null.
        // Both lead to a denial.
        if (key == null || !key.equals(intent.getStringExtra(MigrateConst.INTENT_EXTRA_SESSION_KEY))) {
            Log.w(TAG, "handleRequest - unknown session or wrong key");
            reply(messenger, MigrateConst.MSG_REQUEST_DENIED, sessionId, null);
            return;
        }

        switch (request) {
            case MigrateConst.INTENT_EXTRA_REQUEST_GET_SETTINGS:
                // With provisioning on and no login, settings are withheld and the importer is
                // told to log in. Contact requests skip this check.
                if (settings.getBool(ESetting.FeatureProvisioning)
                        && settings.getEnum(ESetting.ProvisioningState, EProvisioningState.class) != EProvisioningState.LoggedIn) {
                    reply(messenger, MigrateConst.MSG_LOGIN_REQUIRED, sessionId, null);
                    return;
                }
                String[] names = intent.getStringArrayExtra(MigrateConst.INTENT_EXTRA_SETTINGS);
                // A missing list of names gives an empty response list rather than a denial.
                replySettings(messenger, sessionId, settings, names == null ? new String[0] : names);
                break;
            case MigrateConst.INTENT_EXTRA_REQUEST_GET_CONTACTS:
                reply(messenger, MigrateConst.MSG_GET_CONTACTS_RESPONSE, sessionId, ContactDbMigrationHelper.migrateContactsRead());
                break;
            case MigrateConst.INTENT_EXTRA_REQUEST_END_SESSION:
                // Ending a session sends no reply. Later requests with this ID are denied until a
                // new discover.
                mSessions.remove(sessionId);
                break;
            default:
                Log.e(TAG, "handleRequest - unknown request " + request);
                // An unknown request is denied, but the session stays open.
                reply(messenger, MigrateConst.MSG_REQUEST_DENIED, sessionId, null);
                break;
        }
    }

    private void replySettings(@NonNull Messenger messenger, @NonNull String sessionId, @NonNull Settings settings, @NonNull String[] names) {
        // There is one entry per requested name, in request order, so the importer can match
        // answers by position or by name.
        ArrayList<MigrateUtil.GetSettingsResponse> list = new ArrayList<>(names.length);
        for (String name : names) {
            ESetting setting;
            try {
                setting = ESetting.valueOf(name);
            } catch (IllegalArgumentException e) {
                // A name that is no ESetting makes valueOf throw, and is answered with a null type
                // and value, so the importer still gets an entry for it.
                list.add(new MigrateUtil.GetSettingsResponse(name, null, null));
                continue;
            }
            list.add(new MigrateUtil.GetSettingsResponse(name, setting.getType().getId(), GSON.toJson(readValue(settings, setting))));
        }
        // The list is sent through its own Message, because reply takes only one Parcelable.
        Message message = Message.obtain();
        message.what = MigrateConst.MSG_GET_SETTINGS_RESPONSE;
        Bundle data = new Bundle();
        data.putString(MigrateConst.RESPONSE_SESSION_ID, sessionId);
        data.putParcelableArrayList(MigrateConst.RESPONSE_DATA, list);
        message.setData(data);
        send(messenger, message);
    }

    @Nullable
    private static Object readValue(@NonNull Settings settings, @NonNull ESetting setting) {
        // Any type not tested here is read as a string.
        SettingType type = setting.getType();
        if (type.equals(SettingType.BOOL)) return settings.getBool(setting);
        if (type.equals(SettingType.INT)) return settings.getInt(setting);
        if (type.equals(SettingType.LONG)) return settings.getLong(setting);
        if (type.equals(SettingType.FLOAT)) return settings.getFloat(setting);
        if (type.equals(SettingType.LIST)) return settings.getList(setting, Object.class);
        if (type.equals(SettingType.MAP)) return settings.getMap(setting, String.class, Object.class);
        if (type.equals(SettingType.OBJ)) return settings.getObject(setting, Object.class);
        return settings.getStr(setting);
    }

    /**
     * Denied and login-required replies pass a null payload, so their data holds only the session
     * ID.
     */
    private void reply(@NonNull Messenger messenger, int what, @NonNull String sessionId, @Nullable Parcelable payload) {
        Message message = Message.obtain();
        message.what = what;
        Bundle data = new Bundle();
        data.putString(MigrateConst.RESPONSE_SESSION_ID, sessionId);
        if (payload != null) {
            data.putParcelable(MigrateConst.RESPONSE_DATA, payload);
        }
        message.setData(data);
        send(messenger, message);
    }

    private void send(@NonNull Messenger messenger, @NonNull Message message) {
        try {
            // A RemoteException means the importing process is gone. The reply is dropped without
            // a retry, and the session stays in the map.
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "send - the importing app is gone", e);
        }
    }
}
