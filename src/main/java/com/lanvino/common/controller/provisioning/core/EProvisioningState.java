package com.lanvino.common.controller.provisioning.core;

/**
 * Login state of the provisioning client. Kept in ESetting.ProvisioningState, so it survives a
 * restart.
 */
public enum EProvisioningState {
    LoggedOut,
    InProgress,
    LoggedIn
}
