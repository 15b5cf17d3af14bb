package com.lanvino.common.controller.settings.branding;

/** Where an account template comes from. */
public enum EAccTemplateType {
    /** Built into the application, one per account type. */
    Generic,
    /** Supplied by the branding (or provisioning) of this build. */
    Branded,
    /** A service provider's template from the provider list. */
    Itsp
}
