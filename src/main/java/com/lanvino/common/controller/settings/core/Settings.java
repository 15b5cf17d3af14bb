/*
 * Keeps every owner's stored setting values in memory as JSON, loaded from ISettingsStorage when
 * the singleton is built and written back on each commit. Reads resolve through effective, which
 * tries the current owner, then the default owner, then SettingDefaults, and decrypts ESTR strings
 * on the way out. Writes all end in commit, which coerces, encrypts ESTR strings, stores and then
 * notifies. The instance lock guards the value maps, the owner and the observer maps, and observer
 * callbacks run only after it is released.
 */
package com.lanvino.common.controller.settings.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.controller.settings.core.storage.ISettingsStorage;
import com.lanvino.common.controller.settings.core.storage.SharedPrefsSettingsStorage;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsJsonEncoder;
import com.lanvino.common.controller.settings.core.utils.SettingsStringEncoder;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The application's settings. A value is read from the current owner (the signed-in user, "" when
 * none), else from the default owner "", else from SettingDefaults. Writes go to the current owner
 * and are kept in ISettingsStorage across restarts. Observers are held weakly and hear each
 * committed change once, on the writing thread.
 */
public class Settings extends JsonSettingsReader<ESetting> implements ISettings<ESetting> {
    private static final String TAG = "Settings";
    public static final String DEFAULT_OWNER = "";

    /**
     * Created lazily by get under the class lock and cleared by destroy.
     */
    private static Settings sInstance;

    private final SettingDefaults mDefaults;
    private final ISettingsStorage mStorage;
    /** owner -> stored values (JSON as stored: secret strings encrypted) */
    private final Map<String, Map<ESetting, JsonElement>> mValues = new HashMap<>();
    /**
     * Maps each observer to its own copy of the settings it watches.
     */
    private final WeakHashMap<ISettingsObserver, Set<ESetting>> mObservers = new WeakHashMap<>();
    private final WeakHashMap<ISettingsOwnerObserver, Boolean> mOwnerObservers = new WeakHashMap<>();
    private final AccountTemplatesProvider mAccountTemplatesProvider;
    /**
     * Never null, because the constructor falls back to DEFAULT_OWNER.
     */
    private String mOwner;

    @NonNull
    public static Settings get(@NonNull Context context) {
        Settings created = null;
        Settings instance;
        synchronized (Settings.class) {
            if (sInstance == null) {
                // Prefers the application context, which lives as long as the process, over the
                // one passed in.
                Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                sInstance = new Settings(SettingDefaults.get(app), new SharedPrefsSettingsStorage(app));
                created = sInstance;
            }
            instance = sInstance;
        }
        // Only the call that built the instance announces it, and it does so after leaving the
        // class lock.
        if (created != null) {
            SettingsObservable.notifyNewValue(created);
        }
        return instance;
    }

    private Settings(@NonNull SettingDefaults defaults, @NonNull ISettingsStorage storage) {
        mDefaults = defaults;
        mStorage = storage;
        // Rows naming a setting this build does not know are skipped in memory; nothing here
        // removes them from storage.
        for (SettingData data : storage.getAll()) {
            ESetting setting = data.getSetting();
            if (setting == null) {
                continue;
            }
            // A row whose JSON fails to parse is logged and skipped, so one bad row does not stop
            // the whole load.
            try {
                valuesOf(data.getOwner()).put(setting, SettingsJsonEncoder.parse(data.getData()));
            } catch (RuntimeException e) {
                Log.w(TAG, "Settings - unreadable stored value of " + setting + ": " + e);
            }
        }
        String owner = storage.getCurrentOwner();
        mOwner = owner == null ? DEFAULT_OWNER : owner;
        mAccountTemplatesProvider = new AccountTemplatesProvider(defaults);
        Log.d(TAG, "Settings - loaded " + mValues.size() + " owner(s), owner: '" + mOwner + "'");
    }

    private Map<ESetting, JsonElement> valuesOf(String owner) {
        // Creates the owner's map on first use, so commit always has a map to write into.
        Map<ESetting, JsonElement> values = mValues.get(owner);
        if (values == null) {
            values = new EnumMap<>(ESetting.class);
            mValues.put(owner, values);
        }
        return values;
    }

    /** Releases this instance; the next get(Context) reads the settings again from storage. */
    public void destroy() {
        // Clears the singleton only if it is still this instance, so destroying an older instance
        // cannot drop a newer one.
        synchronized (Settings.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        synchronized (this) {
            mObservers.clear();
            mOwnerObservers.clear();
        }
    }

    // ---- reading

    @NonNull
    @Override
    protected synchronized JsonElement getJson(ESetting setting) {
        // Synchronized so that the owner and the value maps are read consistently.
        return effective(mOwner, setting);
    }

    /** The readable value (secret strings decrypted) that owner sees. */
    @NonNull
    private JsonElement effective(String owner, ESetting setting) {
        JsonElement stored = null;
        Map<ESetting, JsonElement> own = mValues.get(owner);
        if (own != null) {
            stored = own.get(setting);
        }
        // The default owner has no fallback owner; for example, "alice" without X but with X=true
        // under "" reads true, and with X in neither it reads the default.
        if (stored == null && !DEFAULT_OWNER.equals(owner)) {
            Map<ESetting, JsonElement> common = mValues.get(DEFAULT_OWNER);
            if (common != null) {
                stored = common.get(setting);
            }
        }
        if (stored == null) {
            return mDefaults.getJson(setting);
        }
        // Only ESTR strings are stored encrypted; a decrypt that yields null reads as JsonNull,
        // which is "" through getStr.
        if (setting.getType().equals(SettingType.ESTR) && stored.isJsonPrimitive()) {
            String plain = SettingsStringEncoder.decrypt(stored.getAsString());
            return plain == null ? JsonNull.INSTANCE : new JsonPrimitive(plain);
        }
        return stored;
    }

    @NonNull
    public synchronized String getOwner() {
        return mOwner;
    }

    @NonNull
    public ISettingsStorage getStorage() {
        return mStorage;
    }

    @NonNull
    public AccountTemplatesProvider getAccountTemplatesProvider() {
        return mAccountTemplatesProvider;
    }

    // ---- writing

    @Override
    public void set(ESetting setting, Object value) {
        // A one-entry batch through commit, recorded with origin User.
        Map<ESetting, Object> one = new LinkedHashMap<>();
        one.put(setting, value);
        commit(one, ESettingDataOrigin.User);
    }

    /** Writes through the returned view are recorded with the given origin. */
    @NonNull
    public ISettings<ESetting> useOrigin(@NonNull ESettingDataOrigin origin) {
        // The returned Transaction's set is overridden to commit at once, so it never buffers and
        // commitUpdates on it has nothing to do.
        return new Transaction(origin) {
            @Override
            public void set(ESetting setting, Object value) {
                Map<ESetting, Object> one = new LinkedHashMap<>();
                one.put(setting, value);
                commit(one, origin);
            }
        };
    }

    /** Collects writes; readers of the transaction see them, others only after commitUpdates. */
    @NonNull
    public Transaction startTransaction() {
        return new Transaction(ESettingDataOrigin.User);
    }

    /** Makes owner's settings current (see the class comment) and tells the observers. */
    public void setOwner(@NonNull String owner) {
        // Compares what the old and new owner see before switching, so only settings whose visible
        // value differs are reported; e.g. if both see X=5 through the default owner, X is left
        // out.
        Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
        synchronized (this) {
            if (owner.equals(mOwner)) {
                return;
            }
            for (ESetting setting : ESetting.values()) {
                if (!effective(mOwner, setting).equals(effective(owner, setting))) {
                    changed.add(setting);
                }
            }
            mOwner = owner;
            // Persisted so that the constructor restores this owner on the next start.
            mStorage.setCurrentOwner(owner);
        }
        Log.i(TAG, "setOwner - '" + owner + "'");
        // Owner observers are called from a snapshot, outside the lock, before the settings
        // observers.
        for (ISettingsOwnerObserver observer : ownerObservers()) {
            observer.onOwnerChanged();
        }
        notifyObservers(changed);
    }

    private void commit(@NonNull Map<ESetting, Object> updates, @NonNull ESettingDataOrigin origin) {
        Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
        synchronized (this) {
            List<SettingData> toStore = new ArrayList<>();
            Map<ESetting, JsonElement> own = valuesOf(mOwner);
            for (Map.Entry<ESetting, Object> update : updates.entrySet()) {
                ESetting setting = update.getKey();
                JsonElement json = coerce(setting, SettingsJsonEncoder.toJson(update.getValue()));
                // Compares the plain new value against the decrypted effective value, before
                // encryption, so both sides are readable.
                boolean differs = !effective(mOwner, setting).equals(json);
                if (setting.getType().equals(SettingType.ESTR) && json.isJsonPrimitive()) {
                    String encrypted = SettingsStringEncoder.encrypt(json.getAsString());
                    json = encrypted == null ? JsonNull.INSTANCE : new JsonPrimitive(encrypted);
                }
                // A value equal to the inherited one is still stored for the owner, which pins it
                // against later changes to the default owner or defaults, but it is not reported
                // as changed.
                own.put(setting, json);
                toStore.add(new SettingData(0, mOwner, SettingData.OWNER_TYPE_USER, setting.name(),
                        setting.getType().getId(), json.toString(), origin.name()));
                if (differs) {
                    changed.add(setting);
                }
            }
            // The whole batch is written to storage in one putAll while the lock is still held.
            mStorage.putAll(toStore);
        }
        // Called after the lock is released; an empty set notifies nobody.
        notifyObservers(changed);
    }

    /** Brings a value to the setting's type where the meaning is plain ("5" for an int setting). */
    @NonNull
    private static JsonElement coerce(ESetting setting, JsonElement json) {
        SettingType type = setting.getType();
        // Values the type already accepts pass through unchanged; other primitives are converted
        // by their text.
        if (type.accepts(json)) {
            return json;
        }
        if (json.isJsonPrimitive()) {
            String text = json.getAsString();
            try {
                if (type.equals(SettingType.STR) || type.equals(SettingType.ESTR) || type.equals(SettingType.ENUM)) {
                    return new JsonPrimitive(text);
                } else if (type.equals(SettingType.BOOL) && ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))) {
                    return new JsonPrimitive(Boolean.parseBoolean(text));
                } else if (type.equals(SettingType.INT) || type.equals(SettingType.LONG)) {
                    // INT and LONG both parse as long, e.g. " 5 " gives 5; "5.0" throws
                    // NumberFormatException and is kept as given.
                    return new JsonPrimitive(Long.parseLong(text.trim()));
                } else if (type.equals(SettingType.FLOAT)) {
                    return new JsonPrimitive(Float.parseFloat(text.trim()));
                }
            } catch (NumberFormatException e) {
                // kept as given, below
            }
        }
        // Anything not converted, including arrays and objects, is stored as given after this
        // warning.
        Log.w(TAG, "set - " + setting + " (" + type + ") given " + json);
        return json;
    }

    // ---- observers

    public synchronized void attachWeakObserver(@NonNull ISettingsObserver observer, @NonNull Set<ESetting> settings) {
        // The copy keeps later changes to the caller's set from altering this subscription.
        Set<ESetting> copy = EnumSet.noneOf(ESetting.class);
        copy.addAll(settings);
        mObservers.put(observer, copy);
    }

    public synchronized void detachObserver(@Nullable ISettingsObserver observer) {
        mObservers.remove(observer);
    }

    public synchronized void attachWeakOwnerObserver(@NonNull ISettingsOwnerObserver observer) {
        mOwnerObservers.put(observer, Boolean.TRUE);
    }

    public synchronized void detachOwnerObserver(@Nullable ISettingsOwnerObserver observer) {
        mOwnerObservers.remove(observer);
    }

    private synchronized List<ISettingsOwnerObserver> ownerObservers() {
        // A snapshot lets the callbacks run without the lock and lets observers attach or detach
        // during them.
        return new ArrayList<>(mOwnerObservers.keySet());
    }

    private void notifyObservers(@NonNull Set<ESetting> changed) {
        if (changed.isEmpty()) {
            return;
        }
        Map<ISettingsObserver, Set<ESetting>> toNotify = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<ISettingsObserver, Set<ESetting>> entry : mObservers.entrySet()) {
                // Each observer gets only the intersection of its watched settings and the changed
                // ones; e.g. watching {A,B} when {B,C} changed gives {B}, and an empty
                // intersection skips the observer.
                Set<ESetting> relevant = EnumSet.noneOf(ESetting.class);
                relevant.addAll(entry.getValue());
                relevant.retainAll(changed);
                if (entry.getKey() != null && !relevant.isEmpty()) {
                    toNotify.put(entry.getKey(), relevant);
                }
            }
        }
        for (Map.Entry<ISettingsObserver, Set<ESetting>> entry : toNotify.entrySet()) {
            entry.getKey().onSettingsChanged(entry.getValue());
        }
    }

    /**
     * Writes made through a transaction. Reads through it see its pending writes first.
     */
    public class Transaction extends JsonSettingsReader<ESetting> implements ISettings<ESetting> {
        private final ESettingDataOrigin mOrigin;
        /**
         * Insertion-ordered, and a second set of the same setting replaces the earlier one; values
         * stay raw until they are read or committed.
         */
        private final Map<ESetting, Object> mPending = new LinkedHashMap<>();

        Transaction(@NonNull ESettingDataOrigin origin) {
            mOrigin = origin;
        }

        @Override
        public void set(ESetting setting, Object value) {
            // Locks only the pending map, so buffering a write does not contend with Settings
            // readers.
            synchronized (mPending) {
                mPending.put(setting, value);
            }
        }

        @NonNull
        @Override
        protected JsonElement getJson(ESetting setting) {
            synchronized (mPending) {
                if (mPending.containsKey(setting)) {
                    // Coerced the same way commit will coerce it, so a pending value reads as it
                    // will after the commit.
                    return coerce(setting, SettingsJsonEncoder.toJson(mPending.get(setting)));
                }
            }
            // Falls back to the live settings, which takes the Settings lock.
            return Settings.this.getJson(setting);
        }

        /** Stores the pending writes at once; observers hear them in one call. */
        public void commitUpdates() {
            Map<ESetting, Object> updates;
            synchronized (mPending) {
                // Snapshots and clears under the pending lock and commits outside it, so sets made
                // during the commit go into the next batch.
                updates = new LinkedHashMap<>(mPending);
                mPending.clear();
            }
            // An empty transaction does not touch storage or notify anyone.
            if (!updates.isEmpty()) {
                commit(updates, mOrigin);
            }
        }

        /** Drops the pending writes. */
        public void rollbackUpdates() {
            // Drops only the pending writes; batches already committed stay stored.
            synchronized (mPending) {
                mPending.clear();
            }
        }
    }
}
