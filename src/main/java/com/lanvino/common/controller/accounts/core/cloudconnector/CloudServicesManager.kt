package com.lanvino.common.controller.accounts.core.cloudconnector

/**
 * Accounts provisioned from a cloud service. This build connects to no such service; the object
 * only stands where the graph hands it on.
 */
class CloudServicesManager
