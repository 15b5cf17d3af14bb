package com.lanvino.common.controller.license;

import android.content.Context;

import androidx.annotation.NonNull;

/** Facts about the build's licensing. */
public final class LicenseUtil {

    private LicenseUtil() {
    }

    /**
     * This build is distributed through the store and sells its features and subscription through
     * the store's billing, so it is a store build.
     */
    @NonNull
    public static EBaseLicenseType getAppBaseLicenseType(@NonNull Context context) {
        return EBaseLicenseType.eAndroidMarket;
    }
}
