package com.lanvino.common.controller.collaboration.account;

/** State of the conference (VCCS) account. */
public enum EAccountState {
    UNREGISTERED,
    REGISTERED
}
