package com.lanvino.common.controller.migrate;

import androidx.annotation.NonNull;

/** Sibling apps that settings and contacts can be imported from. */
public enum EMigrateApp {
    Bria(MigrateConst.GENERIC_BRAND_PACKAGE_NAME, "Bria"),
    BriaStretto(MigrateConst.GENERIC_BRAND_PACKAGE_NAME + ".stretto", "Bria Stretto");

    /** Where the exporting service lives, before and from version SERVICE_PATH_CHANGE_1 on. */
    private static final String SERVICE_PATH_OLD = "com.lanvino.voip.BriaVoipService";
    private static final String SERVICE_PATH = "com.lanvino.voip.service.BriaVoipService";

    @NonNull private final String mPackageName;
    @NonNull private final String mTitle;

    EMigrateApp(@NonNull String packageName, @NonNull String title) {
        mPackageName = packageName;
        mTitle = title;
    }

    @NonNull
    public String getPackageName() {
        return mPackageName;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    /** The class name of the app's service that answers migrate requests. */
    @NonNull
    public String getServicePath(int versionCode) {
        return versionCode >= MigrateConst.SERVICE_PATH_CHANGE_1 ? SERVICE_PATH : SERVICE_PATH_OLD;
    }
}
