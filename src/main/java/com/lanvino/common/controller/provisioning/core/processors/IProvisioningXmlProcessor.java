package com.lanvino.common.controller.provisioning.core.processors;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;

/**
 * Applies one part of a provisioning server's XML answer (request.getResponseDoc()) to the
 * request's settings transaction (request.getSettings()).
 */
public interface IProvisioningXmlProcessor {
    void process(@NonNull ProvisioningRequest request);
}
