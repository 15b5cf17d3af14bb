package com.lanvino.common.controller.settings.branding;

import androidx.annotation.NonNull;

/**
 * A provisioning server the login screen offers (ESetting.ProvisioningServerSelection).
 * Custom is the entry whose URL the user types.
 */
public enum EProvisioningServer {
    Custom("Custom", "");

    private final String mDisplayName;
    private final String mUrl;

    EProvisioningServer(@NonNull String displayName, @NonNull String url) {
        mDisplayName = displayName;
        mUrl = url;
    }

    @NonNull
    public String getDisplayName() {
        return mDisplayName;
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }
}
