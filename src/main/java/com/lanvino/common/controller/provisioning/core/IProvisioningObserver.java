package com.lanvino.common.controller.provisioning.core;

import androidx.annotation.NonNull;

/** Hears the provisioning client; callbacks come on the main thread. */
public interface IProvisioningObserver {
    /** The login state changed; read it from IProvisioning.getLoginState(). */
    void onProvisioningStateChanged();

    /** A request failed. The observer may set the error's message for its own use. */
    void onProvisioningError(@NonNull ProvisioningError error);
}
