package com.lanvino.common.controller.phone

/**
 * One entry of the blocked-number list kept in the CallBlockingList setting; provisionable entries
 * come from provisioning, the others from the user.
 */
data class CallBlockingItem(var number: String, val provisionable: Boolean)
