package com.lanvino.common.controller.provisioning.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Logs in to and out of the provisioning server that ESetting.ProvisioningServerUrl names. */
public interface IProvisioning {

    void attachObserver(@NonNull IProvisioningObserver observer);

    void detachObserver(@Nullable IProvisioningObserver observer);

    @NonNull
    EProvisioningState getLoginState();

    /** The request sent last, or null before the first one. */
    @Nullable
    ProvisioningRequest getLastRequest();

    void logIn(@NonNull String username, @NonNull String password, @NonNull String url);

    void logIn(@NonNull String username, @NonNull String password, @NonNull String url, boolean rememberMe);

    void logIn(@NonNull String username, @NonNull String password, @NonNull String url, boolean rememberMe, boolean loginWithCP);

    void logOut();

    /** The user goes on without logging in; the state stays LoggedOut. */
    void skipLogin();

    /** Fetches the provisioning data again with the stored credentials, when logged in. */
    void triggerRefresh();
}
