package com.lanvino.common.controller.settings.branding;

/** The kind of a managed-service user, as the provisioning server reports it. */
public enum EBriaXUserType {
    Managed,
    Solo
}
