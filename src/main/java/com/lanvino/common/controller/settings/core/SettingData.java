package com.lanvino.common.controller.settings.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;

/**
 * One stored setting value: whose it is (owner), which setting, its type id, the value as JSON
 * text and who wrote it.
 */
public class SettingData {
    public static final String OWNER_TYPE_USER = "User";

    private final long mId;
    private final String mOwner;
    private final String mOwnerTypeStr;
    private final String mSettingStr;
    private final String mDataTypeId;
    private final String mData;
    private final String mOriginStr;

    public SettingData(long id, @NonNull String owner, @NonNull String ownerTypeStr, @NonNull String settingStr,
                       @NonNull String dataTypeId, @NonNull String data, @NonNull String originStr) {
        mId = id;
        mOwner = owner;
        mOwnerTypeStr = ownerTypeStr;
        mSettingStr = settingStr;
        mDataTypeId = dataTypeId;
        mData = data;
        mOriginStr = originStr;
    }

    public long getId() {
        return mId;
    }

    /** "" is the default owner, whose values apply to every user that has not set its own. */
    @NonNull
    public String getOwner() {
        return mOwner;
    }

    @NonNull
    public String getOwnerTypeStr() {
        return mOwnerTypeStr;
    }

    @NonNull
    public String getSettingStr() {
        return mSettingStr;
    }

    /** The setting named by getSettingStr, or null when this build has no such setting. */
    @Nullable
    public ESetting getSetting() {
        try {
            return ESetting.valueOf(mSettingStr);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @NonNull
    public String getDataTypeId() {
        return mDataTypeId;
    }

    /** The value as JSON text. */
    @NonNull
    public String getData() {
        return mData;
    }

    @NonNull
    public String getOriginStr() {
        return mOriginStr;
    }
}
