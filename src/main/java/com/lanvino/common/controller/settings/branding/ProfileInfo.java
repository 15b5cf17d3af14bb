package com.lanvino.common.controller.settings.branding;

/** A stored login profile (ESetting.ProvisioningStoredProfiles). */
public class ProfileInfo {
    public String serverUrl;
    public String username;
    /** Null when the password is not kept. */
    public String password;
    public boolean keepPassword;
}
