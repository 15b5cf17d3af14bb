/*
 * Helpers that the export and import sides of a settings migration both use. getVersionNumber
 * reads another package's installed version code from PackageManager and returns 0 if that package
 * is absent. generateSessionId makes a random session id. DiscoverResponse and GetSettingsResponse
 * carry the exporter's answers as Parcelables. Each one writes its fields to the Parcel in the
 * same order that its Parcel constructor reads them back, and the CREATOR fields rebuild them on
 * the receiving side.
 */
package com.lanvino.common.controller.migrate;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/** Shared pieces of the import and export sides. */
public final class MigrateUtil {

    private MigrateUtil() {
    }

    /** The installed version code of the package, 0 when it is not installed. */
    public static int getVersionNumber(@NonNull PackageManager pm, @NonNull String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // From API 28 on, the 64-bit long version code is used, and the int cast keeps only
            // its low 32 bits. Older releases only have the int field.
            return Build.VERSION.SDK_INT >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package gives 0, so a caller can compare versions without catching
            // the exception.
            return 0;
        }
    }

    @NonNull
    public static String generateSessionId() {
        // The id is a random type-4 UUID in its 36-character dashed text form, so two sessions are
        // unlikely to share an id.
        return UUID.randomUUID().toString();
    }

    /** The exporter's answer to a discover request: the key that later requests must carry. */
    public static class DiscoverResponse implements Parcelable {
        @NonNull public final String sessionKey;

        public DiscoverResponse(@NonNull String sessionKey) {
            this.sessionKey = sessionKey;
        }

        protected DiscoverResponse(Parcel in) {
            // This read must stay in step with writeToParcel; the single string goes in and comes
            // out at the same position.
            sessionKey = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(sessionKey);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<DiscoverResponse> CREATOR = new Creator<DiscoverResponse>() {
            @Override
            public DiscoverResponse createFromParcel(Parcel in) {
                return new DiscoverResponse(in);
            }

            @Override
            public DiscoverResponse[] newArray(int size) {
                return new DiscoverResponse[size];
            }
        };
    }

    /**
     * One setting of the exporter: its name, its type id (SettingType id; null when the exporter
     * has no such setting) and its value serialized as JSON.
     */
    public static class GetSettingsResponse implements Parcelable {
        @NonNull public final String setting;
        @Nullable public final String type;
        @Nullable public final String value;

        public GetSettingsResponse(@NonNull String setting, @Nullable String type, @Nullable String value) {
            this.setting = setting;
            this.type = type;
            this.value = value;
        }

        protected GetSettingsResponse(Parcel in) {
            setting = in.readString();
            // The three reads follow the order of writeToParcel. The type and value may come back
            // null, which matches their @Nullable fields.
            type = in.readString();
            value = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(setting);
            dest.writeString(type);
            dest.writeString(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<GetSettingsResponse> CREATOR = new Creator<GetSettingsResponse>() {
            @Override
            public GetSettingsResponse createFromParcel(Parcel in) {
                return new GetSettingsResponse(in);
            }

            @Override
            public GetSettingsResponse[] newArray(int size) {
                return new GetSettingsResponse[size];
            }
        };
    }
}
