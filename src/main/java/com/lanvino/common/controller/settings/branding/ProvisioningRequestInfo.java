package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;

/** What is kept of the last successful provisioning request (ESetting.ProvisioningLastSuccessRequest). */
public class ProvisioningRequestInfo {
    public ProvisioningRequest.ERequestState state;
}
